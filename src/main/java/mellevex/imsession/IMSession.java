package mellevex.imsession;

import javax.servlet.http.HttpServletRequest;

/** What the program knows of the request it is answering. */
public class IMSession{
	public HttpServletRequest request;

	public IMSession(HttpServletRequest request){
		this.request = request;
	}
}
