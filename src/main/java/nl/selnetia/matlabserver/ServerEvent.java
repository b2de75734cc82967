/*
 * Gives a listener one request's data and a way to answer it. The setters write into the shared
 * RequestAndResponse, and returnData hands that same object back to the workerThread waiting to
 * send it.
 */
package nl.selnetia.matlabserver;

import java.util.EventObject;

public class ServerEvent extends EventObject {

	private RequestAndResponse data;
	
	public ServerEvent( MatlabServer.workerThread source, RequestAndResponse data){
		super(source);
		this.data = data;
	}
	public Object getArg(){
		// GET gives the query string, POST the body, and any other method the query string again;
		// a null method throws NullPointerException.
		if( data.getRequestMethod().equalsIgnoreCase( "get" ) ){
			return( data.getRequestQueryString() );
		}
		else if( data.getRequestMethod().equalsIgnoreCase( "post" ) ){
			return( data.getRequestBody() );
		}
		else{
			return( data.getRequestQueryString() );
		}
	}
	public RequestAndResponse getData(){
		return data;
	}
	/**
	 * Set every response field before this call, since the worker's loop may write the object out
	 * as soon as the result is set.
	 */
	public void returnData(){
		((MatlabServer.workerThread) getSource()).setResult( data );
	}
	public String getRequestMethod(){
		return data.getRequestMethod();
	}
	public String getRequestContentType(){
		return data.getRequestContentType();
	}
	public String getRequestQueryString(){
		return data.getRequestQueryString();
	}
	public String getRequestBody(){
		return data.getRequestBody();
	}
	public String getRemoteAddr(){
		return data.getRemoteAddr();
	}
	public void setResponseData(String responseData){
		data.setResponseData(responseData);
	}
	public void setResponseData(byte[] responseData){
		data.setResponseData(responseData);
	}
	public void setResponseContentType( String contentType ){
		data.setResponseContentType(contentType);
	}
	public void setResponseStatus( int status ){
		data.setResponseStatus(status);
	}
}
