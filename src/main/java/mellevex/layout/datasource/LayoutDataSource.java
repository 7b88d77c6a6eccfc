package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/** Where a layout's records come from, for the request being answered. */
public class LayoutDataSource{
	protected IMSession m_session;

	public LayoutDataSource(IMSession session){
		m_session = session;
	}

	public IMSession getSession(){
		return m_session;
	}
}
