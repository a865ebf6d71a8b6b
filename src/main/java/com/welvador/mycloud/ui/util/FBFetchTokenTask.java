/*
 * Fetches a Facebook access token for the stored user in the background while a progress dialog is
 * shown. onPreExecute sets the shared dialog title and shows the dialog. doInBackground queries
 * the server with the user's FBxid, then either saves the returned token or empties FBxid,
 * persisting the user record in both cases. onPostExecute starts FacebookManager and ticks the
 * optional checkbox only on success, and it dismisses the dialog on either outcome.
 */
package com.welvador.mycloud.ui.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.CheckBox;

import com.welvador.mycloud.fb.FacebookManager;
import com.welvador.mycloud.network.NTServices;
import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.util.AppGeneral;

import org.json.JSONException;
import org.json.JSONObject;

public class FBFetchTokenTask extends AsyncTask<Void, Void, Integer> {
	private Activity activity 		= null;
	private CheckBox activateFB 	= null;
	
	public FBFetchTokenTask(Activity _activity){
		activity = _activity;
	}
	
	public FBFetchTokenTask(Activity _activity, CheckBox _activateFB){
		activity = _activity;
		activateFB = _activateFB;
	}	
	
    /** Shows the progress dialog in the UI thread before the fetch starts */
      protected void onPreExecute() {
		  super.onPreExecute();
		  UIConstants.progress_dialog_title = "";
		  UIConstants.progress_dialog_title = "Please wait...";
		  activity.showDialog(UIConstants.PROGRESS_DIALOG_ID);
      }	
	
	@Override
	protected Integer doInBackground(Void... params) {
		String fbXid = DatabaseManager.getUserDM().FBxid;
		String url = "https://chat.example/FBOAuthRedirectServlet" + "?fetchID=" + fbXid; 
		String jsonResp = NTServices.javaServerGet(activity.getApplicationContext(), url, 0);
		String accessToken = null;
		try {
			if (jsonResp != null) {
				JSONObject jsonUserFBProfile = new JSONObject(jsonResp);
				// Starts nonzero so that a reply without errorCode counts as failure; getInt
				// throws on a missing key, and the empty catch keeps this default.
				int _errorCode = 2;
				try {
					_errorCode = jsonUserFBProfile.getInt("errorCode");
				} catch (JSONException jsonException) {
				}
				if (_errorCode == 0) {
					accessToken = jsonUserFBProfile.getString("accessToken");
				}
			}
		} catch (JSONException e1) {
			AppGeneral.handleException(getClass().getName(), 68, e1);
		}
		// 0 means a token was found and saved. 1 means none was, whether there was no reply, a
		// nonzero errorCode or a parse error.
		Integer retCode = new Integer(0);
		if(accessToken != null){
  		   DatabaseManager.getUserDM().FBToken = accessToken;
  		   UserDMDAO userDmDao = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
  		   userDmDao.update(DatabaseManager.getUserDM());		     		   
		} else{
 		   // Without a token the stored FBxid is emptied and the record saved, so later reads of
 		   // the user see no id.
 		   DatabaseManager.getUserDM().FBxid = "";
 		   UserDMDAO userDmDao = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
 		   userDmDao.update(DatabaseManager.getUserDM());
		   retCode = new Integer(1);
		}
		return retCode;
	}
	
      protected void onProgressUpdate(Void values) { 
      }
      
      /** The system calls this to perform work in the UI thread and delivers
      * the result from doInBackground() */
      protected void onPostExecute(Integer _retCode) {
         // Only a saved token starts FacebookManager and ticks the checkbox, which may be null
         // when the one-argument constructor was used.
         if(_retCode.intValue() == 0){
           FacebookManager.getInstance().start();
           if(activateFB != null){
        	   activateFB.setChecked(true);
           }
         }
         // The dialog is dismissed on both outcomes, so the dialog opened in onPreExecute does not
         // stay open.
         activity.dismissDialog(UIConstants.PROGRESS_DIALOG_ID);
      }
}
