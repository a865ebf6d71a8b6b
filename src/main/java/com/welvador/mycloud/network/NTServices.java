/*
 * Provides static helpers for the app's HTTP traffic: reading short text responses, downloading
 * files and bitmaps, and uploading profile pictures and chat attachments as multipart POST bodies.
 * Each fetch method opens one HttpURLConnection, follows at most one manual redirect, and retries
 * itself recursively up to three more times when an IOException or a non-OK status is seen. The
 * upload and download methods run on their own background HandlerThread. They report progress by
 * writing counts into the shared ChatMsg and sending UPDATEUPLOAD broadcasts, then record
 * completion in the ChatMsgDM table. After a successful upload or receipt they send a chat message
 * through the connection from NetworkManager.getCppConnection(), either carrying the
 * server-assigned file name or acknowledging with RECV_MSG and the sender's someID.
 */
package com.welvador.mycloud.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.ChatConstants;
import com.welvador.mycloud.chat.models.ChatMsg;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.network.dao.request.N_ReqChatMsgDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqChatMsgDAOImpl;
import com.welvador.mycloud.network.models.request.N_ReqChatMsg;
import com.welvador.mycloud.network.models.response.N_RespChatMsg;
import com.welvador.mycloud.persist.dao.ChatMsgDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.ChatMsgDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ChatMsgDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.system.BroadcastDef;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;
import com.welvador.mycloud.util.MyZoneApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Has no fields or instance state; every member is static, and the only state shared across
 * threads is the ChatMsg objects, database rows and cache maps the methods write to.
 */
public class NTServices {
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//public methods.
	////////////////////////////////////////////////////////////////////////////////////////////////	
	
	public static int launchBrowser(Context _context, String _actionURI) {

		Intent __intent = new Intent(Intent.ACTION_VIEW);

		__intent.setData(Uri.parse(_actionURI));

		_context.startActivity(__intent);

		// Always returns 0; failures in startActivity, such as no activity handling the URI,
		// propagate as exceptions instead.
		return 0;
	}
	
	/**
	 * Same as the two-argument overload, but adds the caller's flags first; for example,
	 * FLAG_ACTIVITY_NEW_TASK is required by the platform when _context is not an Activity.
	 */
	public static int launchBrowser(Context _context, String _actionURI, int _intentFlags) {

		Intent __intent = new Intent(Intent.ACTION_VIEW);

		__intent.setData(Uri.parse(_actionURI));

		__intent.addFlags(_intentFlags);
		
		_context.startActivity(__intent);

		return 0;
	}
	
	/* GET REQUEST TO OUR JAVA SERVER */
	public static String javaServerGet(final Context _context, final String _urlStr, int _recursiveCount) {

		
		////////////////////////////////////////////////////////////////
		//variable declarations.
		////////////////////////////////////////////////////////////////
		
		URL url = null;
		// Kept outside the try so the finally block can disconnect whichever connection is
		// current, including the one replaced after a redirect.
		HttpURLConnection conn = null;
		InputStream is = null;
		
		String result = null;
		
		boolean exceptionOccurred = false;
		boolean errorOccurred = false;
		
		// Any failure leaves result null, and null is what the caller gets once the retries run
		// out.
		try { 
			url = new URL(_urlStr); 			
			
			conn = (HttpURLConnection) url.openConnection();					
			
			if (conn != null) {
				
				int respCode = conn.getResponseCode();
				               
               // Only a single 301 or 302 hop is followed by hand; a second redirect status falls
               // through to the non-OK branch and counts as an error, which triggers a retry.
               if (respCode == HttpURLConnection.HTTP_MOVED_TEMP || respCode == HttpURLConnection.HTTP_MOVED_PERM){
                   String newLocation = conn.getHeaderField("Location");
                   conn.disconnect();
                   
                   URL urlNew = null;
           			urlNew = new URL(newLocation); 			
           			
           			conn = (HttpURLConnection) urlNew.openConnection();	
           			
           			respCode = conn.getResponseCode();
               }
				
				// Only status 200 produces a result; any other status, including other 2xx codes,
				// is treated as an error and retried.
				if (respCode == HttpURLConnection.HTTP_OK) {
					
					is = conn.getInputStream();
					
					//this looks very inefficient, but it reads fast.
					//it's fine with the small amount of text we're expecting.
					StringBuffer __buffer = new StringBuffer();
					int ch;
					// Each byte becomes one char, so the text matches the response only when it
					// uses a single-byte encoding.
					while ((ch = is.read()) != -1) {
						__buffer.append((char) ch);
					}
					
					result = __buffer.toString();
				}
				else {
					errorOccurred = true;
					AppGeneral.handleError(" respCode != HttpURLConnection.HTTP_OK " + String.valueOf(respCode));
				}
			}
			else {
				errorOccurred = true;
				AppGeneral.handleError("c != null");
			}
		} 
		catch(IOException ex)
		{
			exceptionOccurred = true;
			// Only IOException sets the retry flag; the generic catch below logs and returns null
			// without retrying.
			AppGeneral.handleException(NTServices.class.getName(), 317, ex);
		}
		catch(Exception ex)
		{
			AppGeneral.handleException(NTServices.class.getName(), 317, ex);
		}
		finally
		{
			closeInputStream(is);
			disconnectConnection(conn);
		}
		
		// With a first call at count 0, the method runs at most four times (counts 0, 1, 2, 3)
		// with no delay between tries, and the last attempt's result wins.
		if ((exceptionOccurred || errorOccurred) && _recursiveCount < 3)
		{
			//fail retry.
			result = javaServerGet(_context, _urlStr, _recursiveCount+1);
		}
		
		return result;
    }
    
    public static Bitmap fetchBitmap(final String _jID) {

		// Precondition: _jID contains '@' at index 1 or later, otherwise substring throws; the
		// first character is always dropped, so "x123@host" yields "123".
		int indexOfAt = _jID.indexOf('@');

		//abstract the fb user id from the `_jID`.
		String fbUserId = _jID.substring(1, indexOfAt);

		Bitmap profilePhoto = fetchBitmapFBID(fbUserId);

		return profilePhoto;
	}
    
    public static Bitmap fetchBitmapFBID(final String _fbID) {
		
		// Builds the public picture address for the id over plain HTTP and starts a fresh retry
		// count at 0.
		final String PhotoURL = "http://graph.facebook.com/" + _fbID + "/picture";
		return fetchBitmapWithURL(PhotoURL, 0);		
	}
    
    /**
     * Unlike the other fetches, no status code is checked; HttpURLConnection.getInputStream throws
     * an IOException for error statuses, and that exception is what triggers the retry.
     */
    public static byte[] fetchFileWithURL(final String _URL, int _recursiveCount) {	
		
		URL url = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		
		byte[] __fileBytes = null;
		
		boolean exceptionOccurred = false;
		boolean errorOccurred = false;
		
		try {
			
			url = new URL(_URL); 			
			
			conn = (HttpURLConnection) url.openConnection();	
			
			is = conn.getInputStream();	
			
			__fileBytes = getBytesFromStream(is);
			
			// getBytesFromStream always returns an array, so in practice an empty body is the case
			// that yields null here.
			if (__fileBytes == null)
			{
				errorOccurred = true;
				AppGeneral.handleError("__fileBytes == null");
			}
			else
			{
				// An empty body returns null without setting a flag, so it is not retried.
				if (__fileBytes.length == 0)
				{
					//bogus file; don't save.
					__fileBytes = null;
				}
			}
			
		}
		catch (IOException ioe) {
			exceptionOccurred = true;
			AppGeneral.handleException(NTServices.class.getName(), 172, ioe);
		} 
		catch (Exception ex) {
			AppGeneral.handleException(NTServices.class.getName(), 174, ex);
		}			
		finally {
			closeInputStream(is);
			disconnectConnection(conn);
		}	

		if ((exceptionOccurred || errorOccurred) && _recursiveCount < 3)
		{
			//fail retry.
			__fileBytes = fetchFileWithURL(_URL, _recursiveCount+1);
		}
		
		return __fileBytes;
	}
    
    
    private static byte[] getBytesFromStream(final InputStream __is) throws IOException {				
		// Starts empty, so a stream that ends immediately returns a zero-length array, never null.
		byte[] __fileBytesToReturn = new byte[0];
		
		byte[] __fileBytesTemp = new byte[10240];
		int __fileBytesRead;
		// read may return fewer bytes than the buffer holds, and only -1 ends the loop; for a
		// 25000-byte body read in full chunks, the array grows to 10240, then 20480, then 25000
		// bytes.
		while ((__fileBytesRead = __is.read(__fileBytesTemp)) > -1) {

			//Resize __fileBytes to accommodate incoming data.
			byte[] __fileBytesNew = new byte[__fileBytesToReturn.length + __fileBytesRead];

			//Copy existing file data into new fileBytes.
			System.arraycopy(__fileBytesToReturn, 0, __fileBytesNew, 0, __fileBytesToReturn.length);
			//Write new bytes.
			System.arraycopy(__fileBytesTemp, 0, __fileBytesNew, __fileBytesToReturn.length, __fileBytesRead);
			
			//Assign result to the accumulated bytes.
			__fileBytesToReturn = __fileBytesNew;
		}
		
		return __fileBytesToReturn;
	}
    
    /**
     * Uses the same one-redirect, retry-up-to-three-times pattern as javaServerGet, but decodes
     * the body straight into a Bitmap.
     */
    private static Bitmap fetchBitmapWithURL(final String PhotoURL, int _recursiveCount) {
		
		URL url = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		
		Bitmap profilePhoto = null;
		
		boolean exceptionOccurred = false;
		boolean errorOccurred = false;
		
		try {
			
			exceptionOccurred = false;
			errorOccurred = false;			
			
			try {
				
				url = new URL(PhotoURL); 			
				
				conn = (HttpURLConnection) url.openConnection();		
               int respCode = conn.getResponseCode();
               
               if (respCode == HttpURLConnection.HTTP_MOVED_TEMP || respCode == HttpURLConnection.HTTP_MOVED_PERM){
                   String newLocation = conn.getHeaderField("Location");
                   conn.disconnect();
                   
                   URL urlNew = null;
           			urlNew = new URL(newLocation); 			
           			
           			conn = (HttpURLConnection) urlNew.openConnection();	
           			
           			respCode = conn.getResponseCode();
               }
				
				if (respCode == HttpURLConnection.HTTP_OK) {				
					is = conn.getInputStream();
					
					// decodeStream returns null for data it cannot decode, and that null is
					// returned without setting a retry flag.
					profilePhoto = BitmapFactory.decodeStream(is);
				}
				else
				{
					errorOccurred = true;
					AppGeneral.handleError(" respCode != HttpURLConnection.HTTP_OK " + String.valueOf(respCode));
				}			
			}
			catch (IOException ioe) {
				exceptionOccurred = true;
				AppGeneral.handleException(NTServices.class.getName(), 240, ioe);
			} 
			catch (Exception ex) {
				AppGeneral.handleException(NTServices.class.getName(), 242, ex);
			}
		}
		finally {
			closeInputStream(is);
			disconnectConnection(conn);
		}	

		if ((exceptionOccurred || errorOccurred) && _recursiveCount < 3)
		{
			//fail retry.
			profilePhoto = fetchBitmapWithURL(PhotoURL, _recursiveCount+1);
		}
		
		return profilePhoto;
	}
    
    public static Bitmap fetchBitmapFBToken(final String _fbToken) {
		
		// The access token travels in the query string of an HTTPS request, and the result is the
		// picture of the token's owner.
		final String PhotoURL = "https://graph.facebook.com/me/picture?access_token=" + _fbToken;
		
		return fetchBitmapWithURL(PhotoURL, 0);		
	}    
    
   
    
	/**
	 * Returns at once; the upload, the follow-up chat message and any retries all happen on a new
	 * background thread.
	 */
	public static void uploadProfilePic(final File _file, final String _fileName, final N_ReqChatMsg _n_ReqChatMsg, final int _recursiveCount) {
		
		// Overriding run replaces HandlerThread's looper setup, so the thread has no message queue
		// and ends when this method returns.
		HandlerThread _handlerThread = new HandlerThread("uploadProfilePic", Process.THREAD_PRIORITY_BACKGROUND) {
			
			public void run() {
				
				InputStream _inputStream;
				try {
					// A missing file is logged and abandoned without any retry.
					_inputStream = new FileInputStream(_file);
				} catch (FileNotFoundException __e) {
					
					AppGeneral.handleException(NTServices.class.getName(), 271, __e);
					
					return;
				}
			  
				HttpURLConnection __connection = null;
				DataOutputStream __outputStream = null;
				InputStream __inputStream = null;
				
				String __lineEnd = "\r\n";
				String __twoHyphens = "--";
				// The boundary must be the same here, in the Content-Type header and in the
				// closing delimiter; the body uses it with a "--" prefix.
				String __boundary =  "*****";
				
				int __bytesRead;
				byte[] __buffers;
				// The file is copied to the request in 512-byte reads, so memory use stays flat
				// whatever the file size.
				int __maxBufferSize = 512;
				
				boolean exceptionOccurred = false;
				boolean errorOccurred = false;
				
				try
				{ 
				   //------------------ CLIENT REQUEST
				  
				   // open a URL connection to the Servlet
				   URL __url = new URL("http://uploads.example/PutProfileImageServlet");
				   
				   // Open a HTTP connection to the URL
				   __connection = (HttpURLConnection) __url.openConnection();
				   
				   // Allow Inputs
				   __connection.setDoInput(true);
				   
				   // Allow Outputs
				   __connection.setDoOutput(true);
				   
				   // Don't use a cached copy.
				   __connection.setUseCaches(false);
				   
				   // Use a post method.
				   __connection.setRequestMethod("POST");
				   
				   __connection.setRequestProperty("Connection", "Keep-Alive");
				   
				   __connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+__boundary);
				   
				   // Getting the output stream opens the connection, so every request property
				   // must already be set by this point.
				   __outputStream = new DataOutputStream(__connection.getOutputStream());				   
				   
				   // Writes the part header as the opening boundary line, a Content-Disposition
				   // line naming the field "uploadedfile" and the file, then a blank line before
				   // the raw bytes.
				   __outputStream.writeBytes(__twoHyphens + __boundary + __lineEnd);
				   
				   __outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + _fileName +"\"" + __lineEnd);
				   
				   __outputStream.writeBytes(__lineEnd);
				   
				   // create a buffer of maximum size
				   __buffers = new byte[__maxBufferSize];
				   
				   // read file and write it into form...
				   __bytesRead = _inputStream.read(__buffers, 0, __maxBufferSize);
				   int __sizeBeforeFile = __outputStream.size();
				   
				   // A read of 0 or -1 ends the copy; for a 1300-byte file the reads are 512, 512,
				   // 276, then -1.
				   while (__bytesRead > 0) {
				   
				     __outputStream.write(__buffers, 0, __bytesRead);
				   
				     __bytesRead = _inputStream.read(__buffers, 0, __maxBufferSize);
				     
				   }
				   int count = __outputStream.size() - __sizeBeforeFile;
				   
				   // send multipart form data necesssary after file
				   // data...
				   
				   __outputStream.writeBytes(__lineEnd);
				   
				   // The closing delimiter is the boundary with "--" on both sides, which tells
				   // the server the multipart body is finished.
				   __outputStream.writeBytes(__twoHyphens + __boundary + __twoHyphens + __lineEnd);
				   
				   // Responses from the server (code and message)
				   __outputStream.flush();
				   // Asking for the response code sends the buffered body and blocks until the
				   // server replies.
				   int serverResponseCode = __connection.getResponseCode();
				   String serverResponseMessage = __connection.getResponseMessage();
				   
				   //------------------ read the SERVER RESPONSE
				   
				   if (serverResponseCode != HttpURLConnection.HTTP_OK) {
					   errorOccurred = true;
					   AppGeneral.handleError("ERROR: serverResponseCode == HttpURLConnection.HTTP_OK: " + String.valueOf(serverResponseCode));
				   }
				   else {
					   
					   __inputStream = new DataInputStream(__connection.getInputStream());
					   
					   StringBuffer __buffer = new StringBuffer();
					   int ch;
						while ((ch = __inputStream.read()) != -1) {
							__buffer.append((char) ch);
						}
					   // The response body is taken whole as the stored image name; nothing checks
					   // it for emptiness, unlike uploadFile.
					   String __imageName = __buffer.toString();
					   
					// FINALLY, CREATE A MESSAGE RECORD AND SEND IT ALONG IN THE ChatMsg PAYLOAD
						_n_ReqChatMsg.ChatMsg = __imageName;
						// Stamps the message with whole seconds since the epoch, narrowed to int.
						_n_ReqChatMsg.someID = (int) (System.currentTimeMillis() / 1000L);
												
						N_ReqChatMsgDAO __n_ReqChatMsgDAO = new N_ReqChatMsgDAOImpl(NetworkManager.getCppConnection());
						// The image name goes into the ChatMsg field, so recipients get a name
						// they can fetch rather than the image bytes.
						__n_ReqChatMsgDAO.request(_n_ReqChatMsg);
					   
				   }
				}
				catch (IOException ex) {
					exceptionOccurred = true;
					AppGeneral.handleException(NTServices.class.getName(), 210, ex);
				} 
				catch (Exception ex) {
					AppGeneral.handleException(NTServices.class.getName(), 214, ex);
				}
				finally
				{
					// Closes the response stream, the local file stream and the request stream,
					// then disconnects; each helper skips a null, so this is safe after a failure
					// at any step.
					closeInputStream(__inputStream);
					closeInputStream(_inputStream);
					closeOutputStream(__outputStream);
					disconnectConnection(__connection);
					System.gc();					
				}
				
				// Each retry starts a brand-new thread with the count raised by one, so one call
				// can spawn up to four upload threads one after another.
				if ((exceptionOccurred || errorOccurred) && _recursiveCount < 3)
				{
					//fail retry.
					NTServices.uploadProfilePic(_file, _fileName, _n_ReqChatMsg, _recursiveCount+1);
				}
				
				return;
			}
		};
		_handlerThread.start();		
	}
	
	public static void saveAndUploadMyProfilePic(final byte[] __buddyProfileBytes) {
		// Null bytes do nothing: nothing is saved, uploaded or logged.
		if (__buddyProfileBytes != null) {
			
			//SAVE THE PROFILE BYTES TO A FILE.
			String __profilePicPath = GlobalVars.profilePicPath128x128();				
			File profilePicFile = new File(__profilePicPath);
			
			try {
				// createNewFile returns false when the file already exists; FileOutputStream then
				// truncates it, so the new bytes always replace the old picture.
				profilePicFile.createNewFile();
				
				FileOutputStream fileOutput = new FileOutputStream(profilePicFile);
				fileOutput.write(__buddyProfileBytes, 0, __buddyProfileBytes.length);
				fileOutput.flush();
				fileOutput.close();
			}
			catch (IOException e) {
				AppGeneral.handleException(NTServices.class.getName(), 464, e);
				return;
			}
			
			//SEND THAT FILE TO THE SERVER,
			//ADDRESSED TO EVERY INDIVIDUAL BUDDY.

			List<ClientDM> clientDMList = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase())
					.readFK("SessionTypeFlag", ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
			
			//convert from List<ClientDM> to a String array.
			String[] buddyPhonesArray = new String[clientDMList.size()];
			// Each row is cast to BuddyDM, so every ClientDM that readFK returns for this session
			// flag must be a BuddyDM.
			for (int i = 0; i < clientDMList.size(); i++) {
				buddyPhonesArray[i] = ((BuddyDM) clientDMList.get(i)).PhoneNumber;
			}
			
			// Addresses the change message to every buddy found, with the user's own phone number
			// as both sender name and phone.
			N_ReqChatMsg _n_ReqChatMsg = new N_ReqChatMsg();			
			_n_ReqChatMsg.mMsgType = N_ReqChatMsg.MY_PROFILE_PIC_CHANGE_MSG;
			_n_ReqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
			_n_ReqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
			_n_ReqChatMsg.BuddyPhones = buddyPhonesArray;
			_n_ReqChatMsg.chatMembers = buddyPhonesArray;
			
			// The uploaded name is the user's reduced phone number plus ".jpg";
			// downloadAndProcessProfilePic later cuts at ".jpg" to get the same key back.
			String _fileName = 
					AddressBook.reducePhoneNumber(DatabaseManager.getUserDM().PhoneNumber) + ".jpg";
			
			//UPLOAD THE PROFILE.
			uploadProfilePic(profilePicFile, _fileName, _n_ReqChatMsg, 0);
		}		
	}
	
	/**
	 * Returns at once; a background thread streams the file, broadcasts progress, sends the chat
	 * message and marks the ChatMsgDM as transmitted.
	 */
	public static void uploadFile(final File _file, final N_ReqChatMsg _n_ReqChatMsg, final ChatMsg _chatMsg, final int _recursiveCount)
	{
		HandlerThread _handlerThread = 
			new HandlerThread("uploadFile", Process.THREAD_PRIORITY_BACKGROUND)
			{
				public void run()
				{					
					InputStream _inputStream;
					
						String __lineEnd = "\r\n";
						String __twoHyphens = "--";
						String __boundary =  "*****";
						DataOutputStream __outputStream = null;
						int __maxBufferSize;
						InputStream __inputStream = null;
						HttpURLConnection __connection = null;
						
						boolean exceptionOccurred = false;
						boolean errorOccurred = false;
					
					String _fileName = _file.getName();
					
					int _fileSize = (int) _file.length();
					
					try {
						_inputStream = new FileInputStream(_file);
					} catch (FileNotFoundException __e) {
						
						AppGeneral.handleException(NTServices.class.getName(), 507, __e);
						
						return;
					}
					
					//read in ten segments so progress is reported in 1/10 increments.
					__maxBufferSize = Math.max(_fileSize / 10, 1);
					
					// The progress maximum is padded by ten percent so the bar only fills after
					// the server confirms; for 1000 bytes, max is 1100, the file reads report 100
					// through 1000, and the final broadcast reports 1000 + 100 = 1100. The long
					// literals keep size * 110 from overflowing int.
					final int _fileSizePadd = (int) (_fileSize * 110L/100);
					
					final int _fileSizePaddExtra = (int) (_fileSize * 10L/100);
								
					try
					{ 
					   //------------------ CLIENT REQUEST
					   
					   // open a URL connection to the Servlet
					   
					   URL __url = null;
					   
					   // Image names go to the image servlet and everything else to the file
					   // servlet, and downloadAndProcessFile chooses its GET servlet by the same
					   // name test.
					   boolean isImage = GlobalVars.isImage(_fileName);
					   
					   if (isImage) {
						   __url = new URL("http://uploads.example/PutImageServlet");
					   }
					   else {
						   __url = new URL("http://uploads.example/PutFileServlet");
					   }
					   
					   // Open a HTTP connection to the URL
					   __connection = (HttpURLConnection) __url.openConnection();
					   
					   // Allow Inputs
					   __connection.setDoInput(true);
					   
					   // Allow Outputs
					   __connection.setDoOutput(true);
					   
					   // Don't use a cached copy.
					   __connection.setUseCaches(false);
					   
					   // Use a post method.
					   __connection.setRequestMethod("POST");
					   
					   __connection.setRequestProperty("Connection", "Keep-Alive");
					   
					   __connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+__boundary);
					   
					   __outputStream = new DataOutputStream(__connection.getOutputStream());				   
					   
					   __outputStream.writeBytes(__twoHyphens + __boundary + __lineEnd);
					   
					   __outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
							   + _fileName + "\"" + __lineEnd);
					   
					   __outputStream.writeBytes(__lineEnd);
					   
					   // create a buffer of one segment
					   byte[] __buffer = new byte[__maxBufferSize];
					   
					   // read file and write it into form...
					   
					   int __bytesRead = _inputStream.read(__buffer, 0, __maxBufferSize);
					   
					   int __count = 0;
					   
					   while (__bytesRead > 0) {
					   
					     __outputStream.write(__buffer, 0, __bytesRead);
					     
					     __count += __bytesRead;
					     
					     // The fields are written from this background thread while the UI may
					     // read them, and the broadcast carries the same numbers for receivers.
					     _chatMsg.fileTransmMax = _fileSizePadd;
					     _chatMsg.fileTransmCount = __count;
					     
					     // The receiver uses the ChatMsgDM id to find which row's progress to
					     // update.
					     Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD");
					     intent.putExtra("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_CHATMSGID", _chatMsg.mChatMsgDM.id);
					     intent.putExtra("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_TRANSM_COUNT", __count);
					     intent.putExtra("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_TRANSM_MAX", _fileSizePadd);
					     MyZoneApplication.getAppContext().sendBroadcast(intent);
					     					     
					     // The segment size is size/10 with a floor of 1, so a 1005-byte file
					     // reads 100 bytes ten times and then 5, giving eleven progress
					     // broadcasts.
					     __bytesRead = _inputStream.read(__buffer, 0, __maxBufferSize);
					   }
					   
					   // send multipart form data necesssary after file
					   // data...
					   
					   __outputStream.writeBytes(__lineEnd);
					   
					   __outputStream.writeBytes(__twoHyphens + __boundary + __twoHyphens + __lineEnd);
					   
					   // Responses from the server (code and message)
					   __outputStream.flush();
					   
					   // Sends the body and waits for the reply; a non-200 status sets the error
					   // flag and triggers a retry.
					   int __serverResponseCode = __connection.getResponseCode();
					   
					   String __serverResponseMessage = __connection.getResponseMessage();
					   
					   if (__serverResponseCode != HttpURLConnection.HTTP_OK) {
						   
						   errorOccurred = true;
						   
						   AppGeneral.handleError("ERROR: serverResponseCode == HttpURLConnection.HTTP_OK: " + String.valueOf(__serverResponseCode));
					   }
					   else {
						   __inputStream = new DataInputStream(__connection.getInputStream());
						   
						   //this looks very inefficient, but it reads fast.
						   //it's fine with the small amount of text we're expecting.
						   StringBuffer __buffer2 = new StringBuffer();
						   int ch;
						   while ((ch = __inputStream.read()) != -1) {
							   __buffer2.append((char) ch);
						   }
						   
						   String __imageID = __buffer2.toString();
						   
						   // An empty reply is treated as a failure and retried, so an empty id is
						   // never sent to recipients.
						   if (__imageID.length() == 0) {
							   errorOccurred = true;
							   AppGeneral.handleError("__imageID.length() == 0");
						   }
						   	else {		
						   		// FINALLY, CREATE A MESSAGE RECORD AND SEND IT ALONG IN THE ChatMsg PAYLOAD
						   		_n_ReqChatMsg.ChatMsg = __imageID;
						   		// The message carries the server-assigned id and a fresh send time
						   		// in whole seconds.
						   		_n_ReqChatMsg.someID = (int) (System.currentTimeMillis() / 1000L);
												
						   		N_ReqChatMsgDAO __n_ReqChatMsgDAO = new N_ReqChatMsgDAOImpl(NetworkManager.getCppConnection());
						   		__n_ReqChatMsgDAO.request(_n_ReqChatMsg);
						   	
						   		//finalize the successfully uploaded file by updating its ChatMsg record.
								_chatMsg.fileTransmMax = _fileSizePadd;
							    // Raises the count to exactly the padded maximum, which is the
							    // signal that the upload is complete.
							    _chatMsg.fileTransmCount = __count + _fileSizePaddExtra;
							    
							    // Setting the transmission flag and saving the row makes the
							    // upload persist as finished across restarts.
							    _chatMsg.mChatMsgDM.transmissionFlag = ChatMsgDM.TRANSMISSION_FLAG_ON;

								ChatMsgDMDAO chatMsgDMDAO = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
							    chatMsgDMDAO.update(_chatMsg.mChatMsgDM);
							    
							    Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD");
							    intent.putExtra("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_CHATMSGID", _chatMsg.mChatMsgDM.id);
							    intent.putExtra("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_TRANSM_COUNT", __count + _fileSizePaddExtra);
							    intent.putExtra("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_TRANSM_MAX", _fileSizePadd);
							    MyZoneApplication.getAppContext().sendBroadcast(intent);
						   	}						    
					   }
					}
					catch (IOException ex) {
						// Only IOException and bad responses are retried; other exceptions are
						// logged and the upload stops.
						exceptionOccurred = true;
						AppGeneral.handleException(NTServices.class.getName(), 210, ex);
					} 
					catch (Exception ex) {
						AppGeneral.handleException(NTServices.class.getName(), 214, ex);
					}
					finally
					{
						closeInputStream(__inputStream);
						closeInputStream(_inputStream);
						closeOutputStream(__outputStream);
						disconnectConnection(__connection);
						System.gc();					
					}				
					
					// A retry restarts the upload from byte zero on a new thread, so progress
					// broadcasts start again from the first segment.
					if ((exceptionOccurred || errorOccurred) && _recursiveCount < 3)
					{
						//fail retry.
						NTServices.uploadFile(_file, _n_ReqChatMsg, _chatMsg, _recursiveCount+1);
					}

					return;
				}
			};
			_handlerThread.start();
	}
	
	/**
	 * The chat message's text is the picture's file name; the picture is fetched, saved, cached
	 * and announced, and then the sender gets an acknowledgement.
	 */
	public static void downloadAndProcessProfilePic(final N_RespChatMsg _n_RespChatMsg) {
		
		HandlerThread _handlerThread = 
		new HandlerThread("downloadAndProcessProfilePic", Process.THREAD_PRIORITY_BACKGROUND)
		{
			public void run()
			{	
				// The display width is passed to the servlet with the image id; fetchFileWithURL
				// does its own retries, and a null result ends the thread with no acknowledgement
				// sent.
				byte[] __buddyProfileBytes = 
					fetchFileWithURL("http://uploads.example/GetProfileImageServlet?IMAGEID=" + _n_RespChatMsg.chatMsg + "&d=" + MyZoneApplication.getDisplayW(), 0);
				
				if (__buddyProfileBytes != null)
				{
					//SAVE THE PROFILE BYTES TO A FILE.
					String __folderPath = AppGeneral.appFolderPath();
					// The name comes from the network and is joined straight onto the app folder
					// path, so the containment check below is what keeps a name like "../x.jpg"
					// from writing outside it.
					String __profilePicPath = __folderPath + _n_RespChatMsg.chatMsg;				
					File profilePicFile = new File(__profilePicPath);
					
					try
					{
						// A name that resolves outside the app folder is rejected before anything
						// is created or written.
						if (!isInsideFolder(new File(__folderPath), profilePicFile)) {
							AppGeneral.handleError("profile pic path outside app folder: " + _n_RespChatMsg.chatMsg);
							return;
						}
						
						profilePicFile.createNewFile();
						
						FileOutputStream fileOutput = new FileOutputStream(profilePicFile);
						fileOutput.write(__buddyProfileBytes, 0, __buddyProfileBytes.length);
						fileOutput.flush();
						fileOutput.close();
					}
					catch (IOException e)
					{
						AppGeneral.handleException(NTServices.class.getName(), 724, e);
						return;
					}
					
					//CREATE A BITMAP FROM THE FILE BYTES.
					Bitmap __profilePicBmp = BitmapFactory.decodeByteArray(__buddyProfileBytes, 0, __buddyProfileBytes.length);
					
					//ADD THE BITMAP TO THE MAP.
					int index = _n_RespChatMsg.chatMsg.indexOf(".jpg");
					// Precondition: the name contains ".jpg", otherwise indexOf gives -1 and
					// substring throws; "abc.jpg" gives the key "abc".
					String __redNumber = _n_RespChatMsg.chatMsg.substring(0, index);					
					// The cache is keyed by the reduced phone number, the same form
					// saveAndUploadMyProfilePic uses when naming the upload.
					ChatCacheManager.getMyCloudProfilePicsMap().put(__redNumber, __profilePicBmp);
										
					// Tells listeners which number's picture changed, so they can read it from the
					// cache just filled.
					Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.SET_PROFILE_PIC_BROADCAST");
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.SET_PROFILE_PIC_PHONENUMBER", __redNumber);
					MyZoneApplication.getAppContext().sendBroadcast(intent);
					
					//FINALLY, SIGNAL N_RECV_MSG WITH THE UNIQUE SOMEID.	   
				    N_ReqChatMsg _n_ReqChatMsg = new N_ReqChatMsg();
				    // The acknowledgement reuses the incoming someID so the sender can match it to
				    // its message, and it is addressed only to the original sender.
				    _n_ReqChatMsg.ChatMsg = ChatConstants.RECV_MSG;
				    _n_ReqChatMsg.isFBChat = 0;
				    _n_ReqChatMsg.someID = _n_RespChatMsg.someID;
				    _n_ReqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
				    _n_ReqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
				    _n_ReqChatMsg.chatMembers = _n_RespChatMsg.chatMembers.toArray(new String[0]);
				    _n_ReqChatMsg.BuddyPhones = new String[] { _n_RespChatMsg.phoneNumber };
								
					N_ReqChatMsgDAO __n_ReqChatMsgDAO = new N_ReqChatMsgDAOImpl(NetworkManager.getCppConnection());
					__n_ReqChatMsgDAO.request(_n_ReqChatMsg);
				}
			}
		};		
		_handlerThread.start();
	}
	
	/**
	 * Fetches the full-size file for an existing ChatMsg on a background thread, reporting
	 * progress against the server's Content-Length and marking the row transmitted on success.
	 */
	public static void downloadFullFile(
			final String _fileName,		//ImageName
			final ChatMsg _chatMsg,
			final int _recursiveCount)
	{
		HandlerThread _handlerThread = 
		new HandlerThread("downloadFullFile", Process.THREAD_PRIORITY_BACKGROUND)
		{
			public void run()
			{
				URL __url = null;
				
				try
				{					
					String __urlParams =
						"?IMAGEID=" + _fileName;
					// The name is appended to the query unencoded, so it must already be valid in
					// a URL.
					__url = new URL("http://uploads.example/GetImageServlet" + __urlParams);
					
				}
				catch (MalformedURLException e)
				{
					AppGeneral.handleException(NTServices.class.getName(), 771, e);
					return;
				}
				
				HttpURLConnection __conn = null;
				DataInputStream __dis = null;
				BufferedInputStream is = null;
				
				boolean exceptionOccurred = false;
				boolean errorOccurred = false;
				
				try
				{					
					__conn = (HttpURLConnection) __url.openConnection();
					
					// Both wrappers sit on the connection's input stream, but only the buffered
					// one below is read; both are closed in the finally block.
					__dis = new DataInputStream(__conn.getInputStream());
					is = new BufferedInputStream(__conn.getInputStream());
					
					// getContentLength returns -1 when the server sends no length, and that -1 is
					// then reported as the progress maximum.
					int fileSize = __conn.getContentLength();
					int bytesReadCount = 0;
					ByteArrayBuffer baf = new ByteArrayBuffer(10240);
					
					//unknown or tiny content length gives no usable segment size.
					int bufferSize = fileSize / 10;
					// A length of -1 or under 10 gives a segment size of 0, which falls back to
					// 10240; a 50000-byte file reads in 5000-byte segments.
					if (bufferSize <= 0) {
						bufferSize = 10240;
					}
					byte[] buffer = new byte[bufferSize];
					int bytesRead = 0;
					// The whole file is held in memory until the loop ends, and a progress
					// broadcast goes out after every read.
					while ((bytesRead = is.read(buffer)) > -1)
					{
						baf.append(buffer, 0, bytesRead);
						
						bytesReadCount += bytesRead;
						
						_chatMsg.fileTransmMax = fileSize;
					    
					    _chatMsg.fileTransmCount = bytesReadCount;
					    
					    Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD");
					    intent.putExtra("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_CHATMSGID", _chatMsg.mChatMsgDM.id);
					    intent.putExtra("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_TRANSM_COUNT", bytesReadCount);
					    intent.putExtra("com.welvador.mycloud.system.BroadcastDef.UPDATEUPLOAD.UPDATEUPLOAD_TRANSM_MAX", fileSize);
					    MyZoneApplication.getAppContext().sendBroadcast(intent);
					}
					
					byte[] dataBytes = baf.toByteArray();
					
					// getOutputFile returns null when storage is unavailable or the name escapes
					// the folder; the delete call then throws NullPointerException, which the
					// generic catch logs without a retry.
					File f = getOutputFile(MyZoneApplication.getAppContext(), _fileName);					
					// Deleting first means an earlier partial file is always replaced, never
					// appended to.
					f.delete();
					f.createNewFile();
					FileOutputStream fo = new FileOutputStream(f);
					fo.write(dataBytes, 0, dataBytes.length);
					fo.flush();
					fo.close();					

					// The row is marked transmitted only after the bytes are fully written to
					// disk.
					_chatMsg.mChatMsgDM.transmissionFlag = ChatMsgDM.TRANSMISSION_FLAG_ON;

					ChatMsgDMDAO chatMsgDMDAO = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
				    chatMsgDMDAO.update(_chatMsg.mChatMsgDM);
				}
				catch (IOException ex)
				{
					exceptionOccurred = true;
					AppGeneral.handleException(NTServices.class.getName(), 836, ex);
				}
				catch (Exception ex)
				{
					AppGeneral.handleException(NTServices.class.getName(), 839, ex);
				}
				finally
				{
					closeInputStream(is);
					closeInputStream(__dis);
					disconnectConnection(__conn);
				}
				
				if ((exceptionOccurred || errorOccurred) && _recursiveCount < 3)
				{
					//fail retry.
					NTServices.downloadFullFile(_fileName, _chatMsg, _recursiveCount+1);
				}
			}
		};
		_handlerThread.start();
	}
	
	/**
	 * Receives a file message on a background thread: it fetches a thumbnail, audio data or a
	 * stock icon, saves it, records a received ChatMsgDM, alerts the user, acknowledges the sender
	 * and broadcasts updates.
	 */
	public static void downloadAndProcessFile(final N_RespChatMsg _n_RespChatMsg, final int _buddyID, final ChatThread _chatThread, final String _buddyName)
	{
		HandlerThread _handlerThread = 
		new HandlerThread("downloadAndProcessFile", Process.THREAD_PRIORITY_BACKGROUND)
		{
			public void run()
			{
				byte[] __imageBytes = null;
				
				String imageName = _n_RespChatMsg.chatMsg;
								
				// Images are fetched as thumbnails with ISTHUMB=1; downloadFullFile fetches the
				// full version later.
				if (GlobalVars.isImage(imageName)) {
					String __urlParams =
							"?IMAGEID=" + _n_RespChatMsg.chatMsg + "&ISTHUMB" + "=1";
					String imageURL = "http://uploads.example/GetImageServlet" + __urlParams;
					__imageBytes = 
						fetchFileWithURL(imageURL, 0);					
				}
				else if (GlobalVars.isAudio(imageName)) {
					String __urlParams =
							"?FILEID=" + _n_RespChatMsg.chatMsg;
					// Audio is fetched whole from the file servlet with the FILEID parameter.
					String imageURL = "http://uploads.example/GetFileServlet" + __urlParams;
					__imageBytes = 
						fetchFileWithURL(imageURL, 0);
				}
				else {
					// Other file types are not downloaded here; the bundled document icon is saved
					// as a full-quality JPEG under the incoming name as a placeholder.
					Bitmap bitmap = BitmapFactory.decodeResource(MyZoneApplication.getAppContext().getResources(), R.drawable.document);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream); 
					__imageBytes = stream.toByteArray();
				}				
				
				if (__imageBytes != null)
				{
					// The saved file goes in the external app folder under the name the sender
					// gave.
					File f = getOutputFile(MyZoneApplication.getAppContext(), imageName);
					
					// A null file means storage is unavailable or the name escapes the folder, and
					// the message is dropped without an acknowledgement.
					if (f == null)
					{
						AppGeneral.handleError("getOutputFile returned null for " + imageName);
						return;
					}
					
					try
					{
						f.createNewFile();
						
						FileOutputStream fo = new FileOutputStream(f);
						fo.write(__imageBytes, 0, __imageBytes.length);
						fo.flush();
						fo.close();
					}
					catch (IOException e)
					{
						AppGeneral.handleException(NTServices.class.getName(), 892, e);
						return;
					}					
					
					// The row stores the local absolute path as its text and the sender's someID
					// as its creation timestamp, and is marked delivered.
					ChatMsgDM chatMsgDM = new ChatMsgDM();
					
					chatMsgDM.MsgFlag = ChatMsgDM.MSG_FILE_RECV;
					chatMsgDM.BuddyDMID = _buddyID;
					chatMsgDM.ChatMsg = f.getAbsolutePath();
					chatMsgDM.ChatThreadDMID = _chatThread.chatThreadDM.id;
					chatMsgDM.CreatedDateTimeStamp = _n_RespChatMsg.someID;
					chatMsgDM.DeliveryFlag = ChatMsgDM.DELIVERY_FLAG_ON;

					ChatMsg chatMsg = new ChatMsg();
					chatMsg.mChatMsgDM = chatMsgDM;
					ChatMsgDMDAOImpl __chatMsgDMDAO = new ChatMsgDMDAOImpl(DatabaseManager.getSQLDBase());
					__chatMsgDMDAO.create(chatMsgDM);
					
					// The new message is put at index 0 of the in-memory thread list, the same
					// position the chat list shows first.
					_chatThread.mChatMsgList.add(0, chatMsg);
					
					//SOUND ALERT FROM TASKBAR ICON.
					if (DatabaseManager.getUserDM().SoundAlert != 0) {
						// Plays the default notification sound only when the user's SoundAlert
						// setting is non-zero, and skips it if no ringtone is available.
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(MyZoneApplication.getAppContext(), notification);
						if (r != null) {
							r.play();
						}
					}

					String[] buddyPhones = _n_RespChatMsg.chatMembers.toArray(new String[0]);
					// Posts a notification showing the file name and buddy name for this thread.
					AppGeneral.setMsgNoficationService(
							f.getName(), _buddyName, buddyPhones, ChatScreen.SESSION_TYPE_FLAG_MYCLOUD, "", "", _chatThread.chatThreadDM.id);

					//FINALLY, SIGNAL N_RECV_MSG WITH THE UNIQUE SOMEID.	   
				    N_ReqChatMsg _n_ReqChatMsg = new N_ReqChatMsg();
				    // The acknowledgement echoes the sender's someID and is addressed only to that
				    // sender.
				    _n_ReqChatMsg.ChatMsg = ChatConstants.RECV_MSG;
				    _n_ReqChatMsg.isFBChat = 0;
				    _n_ReqChatMsg.someID = _n_RespChatMsg.someID;
				    _n_ReqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
				    _n_ReqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
				    _n_ReqChatMsg.chatMembers = _n_RespChatMsg.chatMembers.toArray(new String[0]);
				    _n_ReqChatMsg.BuddyPhones = new String[] { _n_RespChatMsg.phoneNumber };
								
					N_ReqChatMsgDAO __n_ReqChatMsgDAO = new N_ReqChatMsgDAOImpl(NetworkManager.getCppConnection());
					__n_ReqChatMsgDAO.request(_n_ReqChatMsg);
					
					//Tell the system to update the chat thread.
					Intent intent = new Intent("com.welvador.mycloud.system.BroadcastDef.CHATMSG");
					// Carries the thread id, someID and message type so receivers can refresh the
					// matching thread.
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_SENDERID", _buddyID);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_VALUE", f.getAbsolutePath());
					intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.CHATBUDDIES", _n_RespChatMsg.chatMembers.toArray(new String[0]));
					intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.STATUS_MSG", _n_RespChatMsg.statusMsg);
					intent.putExtra("com.welvador.mycloud.LAUNCH_ACTIVITY.GROUP_NAME", _n_RespChatMsg.groupName);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_THREADDMID", _chatThread.chatThreadDM.id);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_SOMEID", _n_RespChatMsg.someID);
					intent.putExtra("com.welvador.mycloud.system.BroadcastDef.CHATMSG_MSGTYPE", _n_RespChatMsg.msgType);
					MyZoneApplication.getAppContext().sendBroadcast(intent);
					
					// A thread-list update is sent only when the message text is not itself the
					// RECV_MSG marker.
					if (!_n_RespChatMsg.chatMsg.equals(ChatConstants.RECV_MSG)) {
						
						intent = 
								new Intent("com.welvador.mycloud.system.BroadcastDef.CHAT_THREAD_EVENT");
						
						intent.putExtra(BroadcastDef.CHAT_THREAD_EVENT_FLAG, BroadcastDef.CHAT_THREAD_EVENT_FLAG_UPDATE);
						
						intent.putExtra("LAST_CHAT", f.getName());
						
						intent.putExtra("SESSION_TYPE", ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
						
						intent.putExtra("PHONE_NUMBERS", _n_RespChatMsg.chatMembers.toArray(new String[0]));
						
						intent.putExtra("CHAT_TIMESTAMP", (long) _n_RespChatMsg.someID);
						
						intent.putExtra("IS_MINE", false);
						
						MyZoneApplication.getAppContext().sendBroadcast(intent);
					}
				}
			}
		};
		_handlerThread.start();		
	}
	
	/**
	 * Returns null when external storage is not mounted, when the app-named folder cannot be
	 * created, or when the name resolves outside that folder; otherwise returns the File without
	 * creating it.
	 */
	public static File getOutputFile(final Context _context, final String _fileName) {
		File file = null;
    	String state = Environment.getExternalStorageState();

    	// We can read and write the media
    	if(Environment.MEDIA_MOUNTED.equals(state)){
    		// The folder is named after the app_name string resource, at the root of external
    		// storage.
    		final File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), _context.getString(R.string.app_name));
    		// An existing folder skips mkdirs; if the folder is missing and mkdirs fails, the
    		// method logs and returns null.
    		if(!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
    			Log.d(_context.getString(R.string.app_name), "failed to create directory");
    		}
    		else {
    			file = new File(mediaStorageDir.getPath() + File.separator + _fileName);
    			try {
    				// Rejects names containing path steps such as "../" that would resolve outside
    				// the app folder.
    				if (!isInsideFolder(mediaStorageDir, file)) {
    					file = null;
    				}
    			}
    			catch (IOException e) {
    				AppGeneral.handleException(NTServices.class.getName(), 1010, e);
    				file = null;
    			}
    		}
    	}
    	
    	return file;
    }
	
	private static boolean isInsideFolder(final File _folder, final File _file) throws IOException {
		String folderPath = _folder.getCanonicalPath();
		// The trailing separator stops a sibling folder from matching: folder "/a/b" becomes
		// "/a/b/", so "/a/bc/x" fails while "/a/b/x" passes.
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		// Comparing canonical paths resolves "..", "." and symbolic links before the prefix test,
		// and a file equal to the folder itself does not pass.
		return _file.getCanonicalPath().startsWith(folderPath);
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//stream and connection helpers.
	////////////////////////////////////////////////////////////////////////////////////////////////	
	
	public static void closeInputStream(final InputStream _is) {
		
		// Null is allowed so callers can close streams that were never opened; a close failure is
		// logged, not thrown.
		if (_is != null) {
			
			try {			
				_is.close();
			}
			catch (IOException e) {
				AppGeneral.handleException(AppGeneral.class.getName(), 64, e);
			}		
		}
	}
	
	public static void closeOutputStream(final OutputStream _os) {
		
		// Null is allowed and close failures are only logged, the same as for input streams.
		if (_os != null) {
			
			try {			
				_os.close();
			}
			catch (IOException e) {
				AppGeneral.handleException(AppGeneral.class.getName(), 75, e);
			}		
		}
	}
	
	public static void disconnectConnection(final HttpURLConnection _conn) {
		
		// Null is ignored so callers can disconnect unconditionally in a finally block, even when
		// openConnection never ran.
		if (_conn != null) {
			
			_conn.disconnect();
		}		
	}
}
