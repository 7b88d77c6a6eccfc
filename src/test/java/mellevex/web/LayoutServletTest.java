/*
 * Runs integration tests of the record servlet mounted at /records inside an embedded Jetty
 * server, sending form POSTs and query GETs over HTTP and asserting on the plain-text answers. The
 * server starts once per class, and before each test every statement of schema.sql is run against
 * the IMEnv.getDB() connection, so each test starts from the state that script builds. Tests seed
 * rows with sql() when they need data in other tables or data the servlet would refuse, then check
 * errors, warnings, recomputed fields and stored records. Helper failures surface as
 * AssertionError.
 */
package mellevex.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.sql.Statement;
import mellevex.imsession.IMEnv;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job through the servlet in Jetty, against MariaDB (setting DB_URL), on empty tables. */
public class LayoutServletTest{
	/**
	 * Shared by every test; start() sets it, and call() reads its bound port from it.
	 */
	static Server server;
	/**
	 * A device form that passes every mandatory check in deviceSaveChecks; tests append an action
	 * or refresh parameters.
	 */
	static final String DEVICE = "layout=schDevice&id=d1&0DNA=CT1&0DFA=f1&0DTY=CT&0DAE=AE";
	/**
	 * Ends with an open 0HTI= so tests append the time directly, e.g. PROC + "003000".
	 */
	static final String PROC = "layout=schProcedure&id=h1&0HNA=MR&0HTY=MR&0HBP=head&0HTI=";
	/**
	 * Followed by a column id, this turns a form into a field-change refresh for that column.
	 */
	static final String FIELD = "&refreshType=fieldChange&refreshingColid=";
	static final String USER = "layout=user&id=u1&USID=jdoe&UTMZ=UTC&USAT=LDAP";

	@BeforeClass
	public static void start() throws Exception{
		// Port 0 lets the system pick a free port; call() reads the real one back from the
		// connector.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(LayoutServlet.class, "/records");
		server.setHandler(context);
		server.start();
	}

	@Before
	public void emptyTables() throws Exception{
		// Splits on every semicolon, so a statement in the script must not itself contain one;
		// blank pieces, such as the text after the last semicolon, are skipped.
		for(String s : new String(getClass().getResourceAsStream("/schema.sql").readAllBytes(), UTF_8).split(";"))
			if(!s.isBlank())
				sql(s);
	}

	static void sql(String s){
		try(Statement st = IMEnv.getDB().createStatement()){
			st.execute(s);
		}
		catch(SQLException e){
			// Wrapping keeps helpers free of checked exceptions while still failing the test with
			// the SQL cause attached.
			throw new AssertionError(e);
		}
	}

	static String call(String path, String form){
		try{
			// Server(int) creates one ServerConnector, which is why index 0 is cast to it.
			int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
			HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + port + path).openConnection();
			// A null form means a plain GET; setDoOutput with a written body makes
			// HttpURLConnection send a POST instead.
			if(form != null){
				c.setDoOutput(true);
				c.getOutputStream().write(form.getBytes(UTF_8));
			}
			// getInputStream throws on an error status, so a 4xx or 5xx reply fails the test
			// rather than returning a body.
			return new String(c.getInputStream().readAllBytes(), UTF_8);
		}
		catch(IOException e){
			throw new AssertionError(e);
		}
	}

	static String post(String form){
		return call("/records", form);
	}

	static String get(String query){
		return call("/records?" + query, null);
	}

	static void has(String answer, String... parts){
		for(String p : parts)
			assertTrue(answer + " lacks " + p, answer.contains(p));
	}

	static void hasNot(String answer, String... parts){
		for(String p : parts)
			assertFalse(answer + " has " + p, answer.contains(p));
	}

	static String link(String answer){
		// Returns the text between the first HREF=' and the next quote; an answer such as "x
		// HREF='/records?a' y" yields "/records?a". With no link, indexing [1] throws.
		return answer.split("HREF='")[1].split("'")[0];
	}

	@Test
	public void practiceWithoutPIUDIsRefused(){
		has(post("layout=practicePage&action=save"), "ERROR Practice ID is mandatory.");
		// A GET with no id is expected to answer with an empty body.
		assertEquals("", get("layout=practicePage"));
	}

	@Test
	public void practiceWithPIUDOfAnotherIsRefused(){
		post("layout=practicePage&action=save&id=p1&PIUD=A");
		has(post("layout=practicePage&action=save&id=p2&PIUD=A"), "ERROR Another record has the same Practice ID.");
		has(get("layout=practicePage&id=p2"), "no record p2");
	}

	@Test
	public void practiceIsStoredAndReadsBack(){
		has(post("layout=practicePage&action=save&id=p1&PIUD=A"), "saved");
		// Saving the same id with the same PIUD again succeeds, so the uniqueness check skips the
		// record itself.
		has(post("layout=practicePage&action=save&id=p1&PIUD=A"), "saved");
		assertEquals("id=p1\nPIUD=A\n", get("layout=practicePage&id=p1"));
	}

	@Test
	public void deviceSaveChecks(){
		// An empty but present 0DAE is enough to draw the AE title warning.
		String a = post("layout=schDevice&action=save&0DAE=");
		has(a, "ERROR Name is mandatory.", "ERROR Facility is mandatory.", "ERROR Type is mandatory.", "WARNING Name should", "WARNING Facility should", "WARNING Type should", "WARNING AE title should");
		hasNot(a, "saved");
		has(post(DEVICE + "&action=save"), "saved");
		assertEquals("id=d1\n0DNA=CT1\n0DFA=f1\n0DTY=CT\n0DAE=AE\n", get("layout=schDevice&id=d1"));
	}

	@Test
	public void deviceRowTakesProcedureTime(){
		// h2 has a NULL time, so row e2 keeps its posted 000500 while e1 takes 003000 from h1.
		sql("INSERT INTO schProcedure(0HID, 0HTI) VALUES('h1', '003000'), ('h2', NULL)");
		has(post(DEVICE + "&0EPI.e1=h1&0EPI.e2=h2&0ETI.e2=000500" + FIELD + "0EPI"), "0ETI.e1=003000", "0ETI.e2=000500");
	}

	@Test
	public void facilityChangeCopiesItsHours(){
		post("layout=schFacility&action=save&id=f1&0FOD=MF&0FOF=0800&0FT7=1200");
		// f1 stores no 0FF3, so the posted 0DF3=0900 is expected back empty after the copy.
		has(post(DEVICE + "&0DF3=0900" + FIELD + "0DFA"), "0DOD=MF", "0DOF=0800", "0DT7=1200", "0DF3=\n");
	}

	@Test
	public void openFromAndToFanOutToEachDay(){
		String from = post(DEVICE + "&0DOF=0700" + FIELD + "0DOF");
		String to = post(DEVICE + "&0DOT=1800" + FIELD + "0DOT");
		for(int day = 1; day <= 7; day++){
			has(from, "0DF" + day + "=0700");
			has(to, "0DT" + day + "=1800");
		}
	}

	@Test
	public void deviceThatOrdersReferToIsNotDeleted(){
		post(DEVICE + "&action=save");
		sql("INSERT INTO schOrder VALUES('o1', -30, 'd1', NULL), ('o2', 10, 'd1', NULL), ('o3', -30, 'd2', NULL)");
		String a = post("layout=schDevice&id=d1&action=delete");
		has(a, "ERROR Orders refer to this record");
		assertEquals("id=o1\n0ZST=-30\n0ZDI=d1\n", call(link(a), null));
		has(get("layout=schDevice&id=d1"), "id=d1");
		sql("DELETE FROM schOrder WHERE 0ZID='o1'");
		// o2 still refers to d1 with 0ZST 10, yet the delete now passes, so only o1 blocked it.
		has(post("layout=schDevice&id=d1&action=delete"), "deleted");
		has(get("layout=schDevice&id=d1"), "no record");
	}

	@Test
	public void procedureSaveChecks(){
		has(post("layout=schProcedure&action=save"), "ERROR Name is mandatory.", "ERROR Category is mandatory.", "ERROR Time is mandatory.", "WARNING Name should", "WARNING Category should", "WARNING Body parts should");
		has(post(PROC + "abc"), "ERROR Time is not a valid number.");
		has(post(PROC + "0"), "ERROR Time must be more than zero.");
		has(post(PROC + "003000&0EDI.e1="), "WARNING A device should be selected");
		has(post(PROC + "003000&action=save"), "saved");
		assertEquals("id=h1\n0HNA=MR\n0HTY=MR\n0HTI=003000\n0HBP=head\n", get("layout=schProcedure&id=h1"));
	}

	@Test
	public void deviceRowsTakeProcedureTime(){
		has(post(PROC + "003000&0EDI.e1=d1" + FIELD + "0EDI"), "0ETI.e1=003000");
		has(post(PROC + "&0EDI.e1=d1&0ETI.e1=000500" + FIELD + "0EDI"), "0ETI.e1=000500");
	}

	@Test
	public void combinedProcedureSumsItsSubProcedures(){
		post(PROC + "003000&0HCP=C1&action=save");
		post("layout=schProcedure&action=save&id=h2&0HNA=CT&0HTY=CT&0HBP=chest&0HCP=C1&0HTI=004500");
		// Sub-times add up: 003000 plus 004500 gives 011500, replacing the posted 0HTI=1; the
		// shared 0HCP C1 is taken over as well.
		String a = post("layout=schProcedure&id=h3&0HNA=Combo&0HTY=X&0HTI=1&0CPC.c1=h1&0CPC.c2=h2" + FIELD + "0CPC&action=save");
		has(a, "saved", "0HTI=011500", "0HCP=C1\n");
		// The body parts of both subs are joined with a backslash, in either order.
		assertTrue(a, a.contains("0HBP=head\\chest") || a.contains("0HBP=chest\\head"));
		// Dropping c2 leaves only h1, so time and body parts fall back to 003000 and head.
		has(post("layout=schProcedure&id=h3&del=schCombinedProcedure.c2&refreshType=recDel&refreshingColid=0CPP"), "0HTI=003000", "0HBP=head\n");
	}

	@Test
	public void combinedProcedureChecks(){
		// With c1 h1 is a sub of h2, and with c2 h2 is a sub of h3; the two posts below hit each
		// side of that chain.
		sql("INSERT INTO schProcedure(0HID, 0HNA) VALUES('h1', 'MR'), ('h2', 'CT'), ('h3', 'Combo')");
		sql("INSERT INTO schCombinedProcedure VALUES('c1', 'h2', 'h1'), ('c2', 'h3', 'h2')");
		sql("INSERT INTO schDevice(0DID, 0DNA) VALUES('d1', 'CT1')");
		has(post("layout=schProcedure&id=h2&0CPC.c1=h1"), "ERROR This combined procedure is a sub-procedure of Combo.");
		has(post("layout=schProcedure&id=h3&0CPC.c2=h2"), "ERROR The sub-procedure CT contains other procedures.");
		String h4 = "layout=schProcedure&id=h4&0CPC.c9=h1&0EDI.e1=d1";
		has(post(h4), "WARNING The sub-procedure MR is not supported by the device CT1.");
		// Linking d1 to h1 through a device row is what clears the unsupported warning.
		sql("INSERT INTO schDeviceProcedure VALUES('e5', 'd1', 'h1', NULL)");
		hasNot(post(h4), "not supported");
	}

	@Test
	public void deviceRowThatOrdersReferToIsNotRemoved(){
		post(PROC + "003000&0EDI.e1=d1&0EDI.e2=d1&action=save");
		// Only o1 is expected to block: e2, referred to by o2 with 0ZST 0, is removed below.
		sql("INSERT INTO schOrder VALUES('o1', -30, NULL, 'e1'), ('o2', 0, NULL, 'e2')");
		String a = post(PROC + "003000&del=schDeviceProcedure.e1&action=save");
		has(a, "ERROR Orders refer to this record");
		assertEquals("id=o1\n0ZST=-30\n0ZEI=e1\n", call(link(a), null));
		has(get("layout=schProcedure&id=h1"), "0EDI.e1=d1");
		has(post(PROC + "003000&del=schDeviceProcedure.e2&action=save"), "saved");
		hasNot(get("layout=schProcedure&id=h1"), "e2");
	}

	@Test
	public void userSaveChecks(){
		has(post("layout=user&action=save&USAT=LDAP"), "ERROR User ID is mandatory.", "ERROR Time zone is mandatory.");
		// Without an action the form is only checked, not saved.
		String a = post("layout=user&USID=bad/id&UTMZ=UTC&URGT=7");
		has(a, "ERROR The user ID may hold only");
		hasNot(a, "group");
		has(post(USER + "&UNAM=John&ULLI.a1=l1&action=save"), "saved");
		has(post(USER + "&action=save"), "saved");
		has(post("layout=user&id=u2&USID=jdoe&UTMZ=UTC&USAT=LDAP&action=save"), "ERROR Another user has the user ID jdoe", "ERROR held by John");
		has(get("layout=user&id=u1"), "USID=jdoe", "ULLI.a1=l1", "PLEN.u1,reports=false");
	}

	@Test
	public void pluginsHaveNoSeatsWithoutLicence(){
		// Plugin flags come back per user as PLEN.<user>,<plugin>.
		has(post(USER), "PLEN.u1,reports=false", "PLEN.u1,fax=false");
		String a = post(USER + "&PLEN.u1,fax=true&action=save");
		has(a, "ERROR The licence of plugin fax has no seat");
		hasNot(a, "saved");
	}

	@Test
	public void locationAndGroupWarnings(){
		sql("INSERT INTO location VALUES('l1', 'North', NULL), ('l2', 'Old', 'yes')");
		has(post(USER + "&ULLI.a1=l1&ULLI.a2=l1&ULLI.a3=l2&ULLI.a4=&URGT=7"), "WARNING This location is deleted: Old", "given more than once: North", "A location should be selected", "These rights need a group");
		has(post(USER + "&URGT=7A@X&UGGI.g1="), "A group row has no group.");
		has(post(USER + "&URGT=1&UGGI.g1=g1"), "These rights need no group");
		hasNot(post(USER + "&URGT=7&UGGI.g1=g1"), "group");
	}

	@Test
	public void authenticationTargets(){
		// Rows hold id, name and an authentication type.
		sql("INSERT INTO grp VALUES('g1', 'A', 'EP'), ('g2', 'B', 'SYSTEM'), ('g3', 'C', 'LDAP')");
		String user = "layout=user&id=u1&USID=jdoe&UTMZ=UTC&UGRP=";
		has(post(user + "g1"), "ERROR This user must have a password.");
		has(post(user + "g2&USAT=GROUP"), "ERROR This user must have a password.");
		hasNot(post(user + "g3"), "ERROR");
		has(post(user + "g3&USAT=SYSTEM&UPWD=a&UPW2=b"), "ERROR The password and its repeat differ.");
		hasNot(post(user + "g3&USAT=EP&UPWD=a&UPW2=a"), "ERROR");
	}

	@Test
	public void oneDefaultLocation(){
		post(USER + "&ULLI.a1=l1&ULDU.a1=yes&ULLI.a2=l2&ULDU.a2=no&action=save");
		// Making a2 the default turns a1 off, leaving a single default location.
		has(post(USER + "&ULDU.a2=yes" + FIELD + "ULDU"), "ULDU.a1=no", "ULDU.a2=yes");
	}

	@Test
	public void copyUser(){
		post("layout=user&id=u1&USID=src&UNAM=Src&UTMZ=CET&USAT=LDAP&UPWD=pw&UPW2=pw&URGT=7&ULLI.a1=l1&ULDU.a1=yes&UPPI.b1=p1&UGGI.g1=g1&action=save");
		// CopyUser with otherID=u1 copies from u1 into u2 before saving; u2 keeps its own USID,
		// and its posted l9 row is replaced.
		has(post("layout=user&id=u2&USID=dst&UTMZ=UTC&ULLI.a9=l9&ULDU.a9=yes&refreshType=button&refreshingMacroID=CopyUser&otherID=u1&action=save"), "saved");
		String b = get("layout=user&id=u2");
		has(b, "USID=dst", "UTMZ=CET", "URGT=7", "=l1", "=p1", "=g1", "PLEN.u2,fax=false");
		hasNot(b, "UNAM", "UPWD");
		// Splitting into two parts means exactly one ULDU row, the copied one.
		assertEquals(2, b.split("ULDU\\.").length);
	}
}
