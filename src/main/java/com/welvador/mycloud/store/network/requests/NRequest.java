/*
 * Base for store HTTP requests. A subclass passes its request map to init and its servlet path
 * through getTrailingURL. Its handleRequest calls doRequest, which JSON-encodes the map, frames it
 * as "[length]payload", POSTs it as one form field and decodes the framed reply back into a map.
 * init must run before doRequest, since requestData starts null. postRequest retries a failed POST
 * and strips the reply framing, while getRequest fetches raw bytes with its own retry count; the
 * static close and disconnect helpers release resources on both paths.
 */
package com.welvador.mycloud.store.network.requests;

import com.welvador.mycloud.server.persist.models.ServerDM;
import com.welvador.mycloud.store.network.NetworkConstants;
import com.welvador.mycloud.store.network.dao.NetworkDMDAO;
import com.welvador.mycloud.store.network.dao.impl.JSONMDAOImpl;
import com.welvador.mycloud.store.network.models.NetworkDM;
import com.welvador.mycloud.util.ErrorHandler;
import com.welvador.mycloud.util.IOUtils;
import com.welvador.mycloud.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public abstract class NRequest {
	public static final String TAG = "NRequest";
	
	public static final String PRE_URL = "http://store.example";
	/**
	 * Set once by init in a subclass constructor and null until then; doRequest encodes whatever
	 * it holds at call time.
	 */
	private Map<String, Object> requestData = null;

	protected void init(Map<String, Object> _requestData) {
		this.requestData = _requestData;
	}
	
	protected Map<String, Object> doRequest() {
		NetworkDMDAO networkDMDAO = new JSONMDAOImpl();
		NetworkDM networkDMReq = networkDMDAO.encodeNetworkData(this.requestData);
		
		// The prefix counts Java chars, not bytes, which matches postRequest counting decoded
		// chars on the reply; for example {"id":5} has 8 chars and is sent as [8]{"id":5}.
		int length = networkDMReq.networkStringData.length();
		StringBuffer reqStringBuffer = new StringBuffer();
		reqStringBuffer.append("[").append(String.valueOf(length)).append("]");
		reqStringBuffer.append(networkDMReq.networkStringData);

		// getTrailingURL is the only part of the address that differs per subclass, such as
		// /UpdateServlet.
		String url = PRE_URL + getTrailingURL();
		Logger.logToConsole("Net Req: " + url);
		Logger.logToConsole("netRequest="  + reqStringBuffer);
		String postResponse = postRequest(url, reqStringBuffer.toString(), 0);
		Logger.logToConsole("Net Resp: " + postResponse);
		
		Map<String, Object> map;
		// postRequest returns null after every attempt threw, and an empty string when no framed
		// body came back; both make doRequest return null, which the handleRequest implementations
		// pass on as null.
		if (postResponse == null || postResponse.length() == 0) {
			map = null;
		} else {
			// postRequest has already removed the length prefix, so this drops text up to the
			// first ']' in the body; with none present indexOf gives -1 and substring(0) keeps the
			// whole string.
			int endTag = postResponse.indexOf(']');
			String jsonStr = postResponse.substring(endTag + 1);
			NetworkDM networkDMResp = new NetworkDM();
			networkDMResp.networkStringData = jsonStr;
			map = networkDMDAO.decodeNetworkData(networkDMResp);
		}
		
		return map;
	}
	
	/*
	 * Http Connection
	 */
	private String postRequest(String _url, String _postData, int _callCounter) {
		HttpURLConnection c = null;
        InputStream is = null;
        OutputStream os = null;
        boolean exceptionOccurred = false;
        int retryCount = 0;
        String postData = NetworkConstants.NETREQUEST + "=" + _postData;
        String retString = null;
        // Runs once, then again only after an exception; retryCount rises at the start of each
        // retry, so five retries give at most six attempts, and retString stays null if none
        // succeeded.
        do {
        	if (exceptionOccurred) {
        		retryCount++;
        		exceptionOccurred = false;
        	}
	        try {
	            URL u = new URL(_url);
	            c = (HttpURLConnection) u.openConnection();
	            if (null == c) { //test for null to avoid NullPointerExceptions
	                    return null;
	            }
	            c.setDoOutput(true);
	            c.setReadTimeout(15000);
	            // Fixed streaming mode and the Content-Length header both take the byte count of
	            // the same string, so the two agree.
	            c.setFixedLengthStreamingMode(postData.getBytes().length);
	            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	            c.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
	            
	            os = c.getOutputStream();
				os.write(postData.getBytes());
	            
	            is = c.getInputStream();
	            Reader reader = new InputStreamReader(is, "UTF-8");
	            StringBuffer content = new StringBuffer();
	            int contentLength = -1;
	            int contentGathered = 0;
	            int __ch = 0;
	            // A small state machine in contentGathered: 0 skips chars until '[', 1 collects
	            // length digits until ']', 2 collects body chars until contentLength is reached or
	            // the stream ends. For "[3]abc", 3 is parsed, content is reset and "abc" is
	            // returned.
	            while ((__ch = reader.read()) != -1) {
	            	if (contentGathered > 1) {
	            		content.append((char) __ch);
	            		if (content.length() == contentLength) {
	            			break;
	            		}
	            	} else {
		            	char lastChar = (char) __ch;
		            	
		            	if (contentGathered == 0) {
		            		if (lastChar == '[') {
		            			contentGathered++;
		            		}
		            		continue;
		            	}
		            	
		            	if (contentGathered == 1) {
			            	if (lastChar == ']') {
			            		// Non-digit text between the brackets throws
			            		// NumberFormatException, which the catch below handles like a
			            		// network failure and retries.
			            		contentLength = Integer.parseInt(content.toString());
			            		content = new StringBuffer();
			            		contentGathered++;
			            	} else {
			            		content.append((char) __ch);
			            	}
		            	}
	            	}
	            }
	            retString = content.toString();
	            
	            // An empty body is reported but not retried, because exceptionOccurred stays
	            // false.
	            if (retString.length() == 0) {
	            	String error = "Post, __retS.length() == 0: " + _url + " Param: " + postData; 
	            	ErrorHandler.handleError(TAG, 6, error);
	            }
	        } catch (Exception ex) {
	        	exceptionOccurred = true;
	            ErrorHandler.handleError(TAG, 1, ex);
	        } finally {
	            closeInputStream(is);
	            closeOutputStream(os);
	            disconnectConnection(c);
	        }
        } while (exceptionOccurred && retryCount < 5);
        
        return retString;
	}
	
	/**
	 * Fetches raw bytes from a full URL. Starting from 0, _recursiveCount allows at most four
	 * attempts (counts 0 to 3), and null comes back if all fail. An IOException or a null or empty
	 * result triggers a retry; any other exception is reported and returns null with no retry.
	 */
	public static byte[] getRequest(String _requestUrl, int _recursiveCount) {
		/**
		 * Fetch the destination image
		 */
		Logger.logToConsole("fetching image: " + _requestUrl);
		
		HttpURLConnection conn = null;
		InputStream is = null;
		byte[] bytes = null;
		boolean exceptionOccurred = false;
		boolean errorOccurred = false;
		try {
			URL url = new URL(_requestUrl);
			conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();

			bytes = IOUtils.getBytesFromStream(is);
			if (bytes == null) {
				errorOccurred = true;
			} else {
				// An empty array becomes null so callers see a single failure value.
				if (bytes.length == 0) {
					errorOccurred = true;
					bytes = null;
				}
			}
		} catch (IOException ioe) {
			exceptionOccurred = true;
			ErrorHandler.handleError(TAG, 2, ioe);
		} catch (Exception e) {
			ErrorHandler.handleError(TAG, 3, e);
		} finally {
			closeInputStream(is);
			disconnectConnection(conn);
		}
		// Recursion happens after finally has released this attempt's stream and connection.
		if (exceptionOccurred || errorOccurred) {
			if (_recursiveCount < 3) {
				bytes = getRequest(_requestUrl, _recursiveCount + 1);
			}
		}

		return bytes;
	}
	
	/**
	 * Null-safe; a close failure goes to ErrorHandler instead of being thrown.
	 */
	public static void closeInputStream(InputStream _is) {
		try {
			if (_is != null) {
				_is.close();
			}
		} catch (IOException e) {
			ErrorHandler.handleError(TAG, 4, e);
		}
	}
	
	/**
	 * Null-safe; unlike closeInputStream, a close failure is silently ignored.
	 */
	public static void closeOutputStream(OutputStream _os) {
		try {
			if (_os != null) {
				_os.close();
			}
		} catch (IOException e) {}
	}
	
	public static void disconnectConnection(HttpURLConnection _conn) {
		if (_conn != null) {
			_conn.disconnect();
		}
	}
	

	/*****************************************************************************************
	 ------------------------------ logic methods --------------------------------------------
	 *****************************************************************************************/
	protected abstract String getTrailingURL();
	/**
	 * The shown implementations call doRequest and turn its map into a HandleRequestRet, or return
	 * null when the map is null.
	 */
	public abstract HandleRequestRet handleRequest();
	
	/*****************************************************************************************
	 ------------------------------ inner classes --------------------------------------------
	 *****************************************************************************************/
	public class HandleRequestRet {
		/**
		 * Inner and not static, so it is created from within an NRequest instance, as
		 * handleRequest does; each request fills only the fields it uses and the rest keep their
		 * defaults.
		 */
		public int recordID = 0;
		public List<ServerDM> readRecords = null;
		public int wasCacheInitialized = 0;
		public int wasCacheUpdated = 0;
		public int serverStartIndex = 0;
		
		public static final String WASCACHEINITIALIZED = "wasCacheInitialized";
		public static final String WASCACHEUPDATED = "wasCacheUpdated";
		public static final String SERVERSTARTINDEX = "serverStartIndex";
		public static final String RECORDS = "records";
		
		@Override
		public String toString() {
			// Each field gets its own tab-indented line, and readRecords prints through the list's
			// own toString.
			final String NEW_LINE = "\n";
			final String NEW_LINE_INDENT = "\n\t";
			StringBuffer sb = new StringBuffer();
			sb.append(NEW_LINE);
			sb.append("HandleRequestRet:").append(NEW_LINE_INDENT);
			sb.append("recordId:").append(recordID).append(NEW_LINE_INDENT);
			sb.append("readRecords:").append(readRecords).append(NEW_LINE_INDENT);
			sb.append("wasCacheInitialized:").append(wasCacheInitialized).append(NEW_LINE_INDENT);
			sb.append("wasCacheUpdated:").append(wasCacheUpdated).append(NEW_LINE_INDENT);
			sb.append("serverStartIndex:").append(serverStartIndex).append(NEW_LINE);

			return sb.toString();
		}
	}
}
