/*
 * Answers each request for the layout named by the layout parameter in plain text. A GET without
 * id lists the stored records that match any of the table's fields given as parameters, with
 * "from:to" ranges; a GET with id prints that record and its child rows. Other methods apply the
 * parameters and "del" rows to the entry, check it with a validator chosen by table name, then
 * store it on action save or delete it on action delete, and print messages and the record.
 */
package mellevex.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LDSRecord;
import mellevex.layout.validator.DefaultValidator;
import mellevex.layout.validator.MessageList;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

/** The program: shows, lists, checks, stores and deletes a layout's records, as README tells. */
@WebServlet("/records")
public class LayoutServlet extends HttpServlet{
	@Override
	protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws IOException{
		resp.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		try{
			IMSession session = new IMSession(req);
			DBLayoutDataSource ds = new DBLayoutDataSource(session, req.getParameter("layout"));
			DBLDSEntry entry = new DBLDSEntry(ds);
			String id = req.getParameter("id"), action = req.getParameter("action");
			if("GET".equals(req.getMethod()) && id == null){
				Properties filter = new Properties();
				for(String colid : IMBaseFieldManager.getColids(ds.m_table))
					if(req.getParameter(colid) != null)
						filter.setProperty(colid, req.getParameter(colid));
				for(LDSRecord r : LDSRecord.select(ds.m_table, filter, true))
					print(out, r, "id=" + r.key(), Set.of());
				return;
			}
			boolean stored = entry.initFromExisting(id);
			if("GET".equals(req.getMethod())){
				print(out, entry.getRootRecord(), stored ? "id=" + id : "no record " + id, ds.m_links.keySet());
				return;
			}
			LDSRecord root = entry.getRootRecord();
			ds.m_entry = entry;
			Validator v;
			try{
				// For table "user" the class looked up is
				// mellevex.layout.validator.DefaultuserValidator; with no such class,
				// DefaultValidator checks the entry.
				v = (Validator)Class.forName("mellevex.layout.validator.Default" + ds.m_table + "Validator").getDeclaredConstructor().newInstance();
			}
			catch(ReflectiveOperationException e){
				v = new DefaultValidator();
			}
			MessageList errors = new MessageList(), warnings = new MessageList();
			String result = "";
			if("delete".equals(action)){
				// An id with no stored record passes no delete, so result stays empty.
				if(v.validateDelete(session, ds, errors, warnings, ds.m_table + "." + root.key()) && stored){
					entry.delete();
					result = "deleted";
				}
			}
			else{
				for(String name : Collections.list(req.getParameterNames())){
					// "QTY" sets a root field of the layout's table, while "QTY.a1,b2" sets QTY on
					// the child row with ids a1 and b2, adding that row when absent.
					String[] p = name.split("\\.", 2);
					String table = IMBaseFieldManager.getTable(p[0]);
					if(p.length == 1 && ds.m_table.equals(table))
						root.setValue(name, req.getParameter(name));
					if(p.length == 2 && ds.m_links.containsKey(table))
						entry.getRow(table, p[1], true).setValue(p[0], req.getParameter(name));
				}
				for(String del : req.getParameterValues("del") == null ? new String[0] : req.getParameterValues("del")){
					// Each "del" value is "table.key"; a value without "." throws, and the request
					// fails with 500.
					String[] row = del.split("\\.", 2);
					entry.remove(row[0], row[1]);
				}
				boolean ok = v.validateEntry(session, ds, errors, warnings, root.key());
				if("save".equals(action)){
					for(LDSRecord r : entry.m_deleted)
						ok &= v.validateDelete(session, ds, errors, warnings, r.m_stable + "." + r.key());
					if(ok){
						entry.store();
						result = "saved";
					}
				}
			}
			errors.forEach(e -> out.println("ERROR " + e));
			warnings.forEach(w -> out.println("WARNING " + w));
			print(out, root, result + "\nid=" + root.key(), ds.m_links.keySet());
		}
		catch(RuntimeException e){
			Helper.defaultCatch(e);
			// An unknown layout throws IllegalArgumentException and yields 400; any other
			// RuntimeException yields 500.
			resp.setStatus(e instanceof IllegalArgumentException ? 400 : 500);
			out.println("FAILED " + e.getMessage());
		}
	}

	private static void print(PrintWriter out, LDSRecord r, String head, Set<String> childTables){
		// Trimming drops the leading line break when result is empty.
		out.println(head.trim());
		for(String colid : r.getColidSet())
			out.println(colid + "=" + r.getCurrentValue(colid, ""));
		for(String table : childTables)
			for(LDSRecord c : r.getChildList(table))
				for(String colid : c.getColidSet())
					out.println(colid + "." + c.key() + "=" + c.getCurrentValue(colid, ""));
	}
}
