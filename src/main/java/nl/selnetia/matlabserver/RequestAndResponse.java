/*
 * Carries one HTTP exchange across the socket. The servlet fills the request fields, and
 * MatlabServer deserializes the object and passes it to listeners through ServerEvent. The
 * listeners fill the response fields before it is sent back. As the servlet builds it, its fields
 * hold only Strings, HashMaps, a byte array and an int, which are the kinds MatlabServer's reader
 * accepts.
 */
package nl.selnetia.matlabserver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestAndResponse implements Serializable {
	private Map<String,String> requestHeader = new HashMap<String,String>();
	private String requestMethod = null;
	private String requestContentType = null;
	private String requestQueryString = null;
	/**
	 * Non-null by default, so getRequestBody returns a string even when the servlet could not read
	 * the body.
	 */
	private String requestBody = "";
	private String RemoteAddr = null;
	private Map<String,String> responseHeader = new HashMap<String,String>();
	private String responseContentType = null;
	/**
	 * Stays 200 when no listener sets a status.
	 */
	private int responseStatus = 200;
	private byte[] responseData = null;
	
	
	public byte[] getResponseData() {
		return responseData;
	}
	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}
	public void setResponseData(String responseData) {
		// Encodes with the platform default charset, so non-ASCII text can become different bytes
		// on different machines.
		this.responseData = responseData.getBytes();
	}
	public String getRequestMethod() {
		return requestMethod;
	}
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}
	public String getRequestContentType() {
		return requestContentType;
	}
	public void setRequestContentType(String requestContentType) {
		this.requestContentType = requestContentType;
	}
	public String getRequestQueryString() {
		return requestQueryString;
	}
	public void setRequestQueryString(String requestQueryString) {
		this.requestQueryString = requestQueryString;
	}
	public String getRequestBody() {
		return requestBody;
	}
	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}
	public String getRemoteAddr() {
		return RemoteAddr;
	}
	public void setRemoteAddr(String remoteAddr) {
		RemoteAddr = remoteAddr;
	}
	public String getResponseContentType() {
		return responseContentType;
	}
	public void setResponseContentType(String contentType) {
		responseContentType = contentType;
	}
	public int getResponseStatus() {
		return responseStatus;
	}
	public void setResponseStatus(int status) {
		responseStatus = status;
	}
	/**
	 * Keeps the given map itself, not a copy; it must be a HashMap for MatlabServer to accept the
	 * object.
	 */
	public void setRequestHeader( Map<String,String> headerMap){
		requestHeader = headerMap;
	}
	/**
	 * Returns a new array of the keys; changing it does not touch the map.
	 */
	public String[] getRequestHeaderNames(){
		Set<String> keyset = requestHeader.keySet();
		String[] array = new String[ keyset.size() ];
		return keyset.toArray(array);
	}
	public String getRequestHeader( String name ){
		return requestHeader.get(name);
	}
	public String[] getResponseHeaderNames(){
		Set<String> keyset = responseHeader.keySet();
		String[] array = new String[ keyset.size() ];
		return keyset.toArray(array);
	}
	public String getResponseHeader( String name ){
		return responseHeader.get(name);
	}
	public void setResponseHeader( String name,String value ){
		responseHeader.put(name, value);
	}
}
