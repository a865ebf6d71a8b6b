/*
 * Lets the user view and edit their own profile: status message, nickname and picture. onStart
 * fills the labels from the in-memory user record held by DatabaseManager and from the stored
 * picture file. Status and nickname edits go through saveStatusMsg and saveNickName, which write
 * that record to the database; a status change is also sent to buddies over the network. A new
 * picture comes from the camera or a gallery chooser and passes through a square crop activity.
 * The cropped bitmap is then shown and handed to NTServices for saving and upload, while fileUri
 * carries the pending image across activity recreation.
 */
package com.welvador.mycloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.droid4you.util.cropimage.CropImage;
import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.network.NTServices;
import com.welvador.mycloud.network.NetworkManager;
import com.welvador.mycloud.network.dao.request.N_ReqChatMsgDAO;
import com.welvador.mycloud.network.dao.request.impl.N_ReqChatMsgDAOImpl;
import com.welvador.mycloud.network.models.request.N_ReqChatMsg;
import com.welvador.mycloud.persist.dao.BuddyDMDAO;
import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.BuddyDMDAOImpl;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.persist.models.BuddyDM;
import com.welvador.mycloud.persist.models.ClientDM;
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;
import com.welvador.mycloud.util.MyZoneApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ProfileScreen extends BaseActivity {
	
	// desired profile pic dimension of width and height
	public static final int PIC_W = MyZoneApplication.getDisplayW();
	
	// ui 
	private ImageView profilePicView;
	
	// dialog id(s)
	private final int EDIT_STATUS_MSG_DIALOG_ID = 1;
	/**
	 * Passed to showDialog and matched again in onCreateDialog; the values only need to differ
	 * from one another.
	 */
	private final int EDIT_PROF_PIC_DIALOG_ID = 2;
	private final int INPUT_NICKNAME_DIALOG_ID = 3;
	
    // const for camera
    private final int CAMERA_PIC_REQUEST = 0;
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult; they only need to
	 * be distinct among these three.
	 */
	private final int CROP_IMAGE_REQUEST = 1;
	private final int ATTACH_REQUEST = 2;
	
	// uri of the image being captured or cropped
	private Uri fileUri = null;
	
	// hold a reference to the captured image file
	private File imageFile = null;
	
	/**
	 * True when the crop started from a camera capture, false for a gallery pick; the crop result
	 * uses it to decide whether the file behind fileUri is a capture to delete.
	 */
	private boolean profilePicFromCamera = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_screen);
		
		// retrieve ui components
		profilePicView = (ImageView) findViewById(R.id.profPicImageView);
		
		// the screen may be made again while the camera or the cropper is in front
		if (savedInstanceState != null) {
			// Restored so that onActivityResult, which may run on a new instance, still has the
			// capture or source Uri.
			fileUri = savedInstanceState.getParcelable("fileUri");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Counterpart of the restore in onCreate; a null Uri is stored as-is when no capture is
		// pending.
		outState.putParcelable("fileUri", fileUri);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// retrieve and populate ui component value
		TextView statusMsgView = (TextView) findViewById(R.id.statusMsgLabel);
		// Runs on every return to the screen, so values saved through the dialogs show up again
		// here.
		statusMsgView.setText(DatabaseManager.getUserDM().StatusMsg);
		
		TextView nickNameView = (TextView) findViewById(R.id.nickNameLabel);
		nickNameView.setText(DatabaseManager.getUserDM().Nickname);
		
		// attempt to retrieve my profile picture from local and display it
		String profilePicPath = GlobalVars.profilePicPath128x128();
		File profilePicFile = new File(profilePicPath);
		if ( profilePicFile.exists() ) {
			// try-with-resources closes the stream whether decoding succeeds or the read fails; a
			// read failure falls back to the bundled default picture.
			try (FileInputStream in = new FileInputStream(profilePicFile)) {
				Bitmap myDefaultPic = BitmapFactory
						.decodeStream(in);
				profilePicView.setImageBitmap(myDefaultPic);
			} catch (IOException e) {
				profilePicView.setImageResource(R.drawable.me_profile_default);
				AppGeneral.handleException(getClass().getName(), 93, e);
			}
		} else {
			profilePicView.setImageResource(R.drawable.me_profile_default);
		}
		
	}

	/**
	 * Event handler for button click.
	 * 
	 * @param v the clicked view
	 */
	public void buttonAction(View v) {
		// Dispatches on the clicked view's id, and any other id does nothing. The toast shows
		// unconditionally because the save helpers return nothing to check.
		if (v.getId() == R.id.saveStatusMsg) {
			EditText et = (EditText) findViewById(R.id.statusMsgLabel);
			String status = et.getText().toString();
			this.saveStatusMsg(status);
			
			Toast.makeText(this, "Saved!", Toast.LENGTH_LONG).show();


		} else if (v.getId() == R.id.saveNickName) {
			EditText et = (EditText) findViewById(R.id.nickNameLabel);
			String nickname = et.getText().toString();
			this.saveNickName(nickname);
			
			Toast.makeText(this, "Saved!", Toast.LENGTH_LONG).show();

		}
	}
	
	/**
	 * Create options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile_screen_menu, menu);
		return true;
	}
	
	/**
	 * Handle option menu item selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two items handled here, so dispatch stops; other items go to the
		// base class.
		boolean consumed = false;

		// Handle all of the possible menu actions.
		switch (item.getItemId()) {
		case R.id.editStatusMsg:
			this.showDialog(EDIT_STATUS_MSG_DIALOG_ID);
			consumed = true;
			break;
		case R.id.editNickname:
			this.showDialog(INPUT_NICKNAME_DIALOG_ID);
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	/**
	 * Takes a View so it can serve as a click handler; the source dialog it shows leads to
	 * doTakeCameraPicture or doAttachPicFromGallery.
	 */
	public void editProfilePicAction(View v) {
		// get 2 options:
		// - camera
		// - gallery
		this.showDialog(EDIT_PROF_PIC_DIALOG_ID);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		// Activity calls this only the first time showDialog is used with an id and then reuses
		// the returned dialog, so each inflated view and its listeners are reused; an unknown id
		// returns null.
		switch (id) {
		case EDIT_STATUS_MSG_DIALOG_ID: {
			LayoutInflater factoryView = LayoutInflater.from(this);
			final View textEntryView = factoryView.inflate(R.layout.status_msg_dialog, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle("Status Message")
				.setView(textEntryView)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						EditText et = (EditText) textEntryView.findViewById(R.id.statusMsgText);
						// The text is read before the field is cleared below; clearing matters
						// because the same dialog and EditText come back on the next showDialog
						// call.
						String statusMsg = et.getText().toString();
						
						// save it down to our client/server
						saveStatusMsg(statusMsg);
						
						// update the layout
						EditText statusMsgLabel = (EditText) findViewById(R.id.statusMsgLabel);
						// Keeps the screen in step without waiting for onStart to reload from the
						// user record.
						statusMsgLabel.setText(statusMsg);
						
						// clear text
						et.setText("");

					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User didn't select anything. */
					}
				})
				.create();
			break;
		}
		case EDIT_PROF_PIC_DIALOG_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Profile Picture");
			final String[] mediaArr = new String[] {
					"Camera",
					"Gallery"
					};
			builder.setItems(mediaArr, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the position in mediaArr: 0 for Camera, 1 for Gallery; any other
					// value is ignored.
					switch(which) {
					case 0 : {
						doTakeCameraPicture();
						break;
					}
					case 1 : {
						doAttachPicFromGallery();
						break;
					}
					default : break;
					}
				}
				
			});
			dialog = builder.create();
		}
			break;
			
			case INPUT_NICKNAME_DIALOG_ID :
			{
				LayoutInflater nickNameEntryFactoryView = LayoutInflater.from(this);
				final View nickNameEntryView = nickNameEntryFactoryView.inflate(R.layout.input_nickname_dialog, null);
				
				dialog  = new AlertDialog.Builder(this)
					.setTitle("Nickname")
					.setView(nickNameEntryView)
					.setPositiveButton("Save", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Unlike the status dialog, this field is not cleared, so the reused
							// dialog shows the last entered nickname next time.
							EditText et = (EditText) nickNameEntryView.findViewById(R.id.newNickname);
							String nickname = et.getText().toString();
							saveNickName(nickname);
							
							// update the nickname string on the layout
							EditText nickNameLabel = (EditText) findViewById(R.id.nickNameLabel);
							nickNameLabel.setText(nickname);
						}
					})
					.create()
					;
			
				break;
			}

		}
		return dialog;
	}
	
	private void doAttachPicFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Only JPEG content is requested, matching isImage, which later accepts only a .jpg file
		// name.
		intent.setType("image/jpeg");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		
		try {
			startActivityForResult(Intent.createChooser(intent, "Select a File to Share"), ATTACH_REQUEST);
		} catch (ActivityNotFoundException ex) {
			// Shown when no app can handle the chooser; no request is pending, so onActivityResult
			// is not reached.
			Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Allocates the output file first, then asks a camera app to write the full picture to it via
	 * EXTRA_OUTPUT; fileUri is kept for the crop step. On a device without a camera feature
	 * nothing happens.
	 */
	private void doTakeCameraPicture()  {
		// check if device has a camera
		if ( this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ){
			imageFile = getOutputMediaFileUri(this);
			// no external storage to hold the picture
			if (imageFile == null) {
				return;
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			fileUri = Uri.fromFile(imageFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(intent, CAMERA_PIC_REQUEST);
		} 
	}
	
	/**
	 * The camera or gallery result leads to a crop request, and the crop result is the only step
	 * that shows and uploads the picture. Any non-OK result, such as the user backing out, ends
	 * the flow and leaves the current picture unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// not interested if the action finished abnormally
		if (resultCode != RESULT_OK) {
			return ;
		}
		
        switch (requestCode) {
        case CAMERA_PIC_REQUEST:
        	// Remembered so that the crop result deletes the capture file once the cropped bitmap
        	// is in hand.
        	profilePicFromCamera = true;
			// spawn cropping activity
			Intent intent = new Intent(this, CropImage.class);
			// Crop output is square and capped at 500: a display 720 pixels wide gives 500x500,
			// one 480 wide gives 480x480. PIC_W is read once when the class loads.
			int size = ProfileScreen.PIC_W > 500 ? 500 : ProfileScreen.PIC_W;
			intent.putExtra("data", fileUri);
			intent.putExtra("image-path", fileUri.getPath());
			intent.putExtra("outputX", size);
			intent.putExtra("outputY", size);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			// return-data asks for the cropped bitmap back in the result's data extra, which the
			// CROP_IMAGE_REQUEST case reads.
			intent.putExtra("return-data", true);
			startActivityForResult(intent, CROP_IMAGE_REQUEST);            
            
        	break;
        case CROP_IMAGE_REQUEST: 
        	// If the result carries no extras, nothing is shown or uploaded and a camera capture
        	// file is left in place.
        	Bundle extras = data.getExtras();
        	if (extras != null) {
        		Bitmap photo = extras.getParcelable("data");
        		profilePicView.setImageBitmap(photo);
        		
        		// delete the original image, if it was taken by the camera
        		if ( profilePicFromCamera ) {
        		
	        		// Only camera captures are deleted; a gallery pick points at the user's own
	        		// file, so profilePicFromCamera must be false on that path.
	        		File del = new File(fileUri.getPath());
	        		if ( del.exists() ) {
	        			del.delete();
	        		}

        		}
        		
        		
        		ByteArrayOutputStream stream = new ByteArrayOutputStream();
        		// Re-encoded as JPEG at quality 100, so the bytes handed to NTServices come from
        		// the cropped bitmap rather than the source file.
        		photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        		byte[] buddyProfileBytes = stream.toByteArray();
        		
        		NTServices.saveAndUploadMyProfilePic(buddyProfileBytes);
        	}
        	
        	break;
        case ATTACH_REQUEST:
        	// get the reference
			Uri targetUri = data.getData();
        	
        	File selectedFile = null;
        	try {
				// A path that cannot be resolved, or a failure while resolving it, leaves
				// selectedFile null and the crop is skipped without a message.
				String path = getPath(this, targetUri);
				if (path != null) {
					selectedFile = new File(path);
				}
			} catch (URISyntaxException e) {
				AppGeneral.handleException(this.getClass().getName(), 316, e);
			}
        	
        	// start cropping if the file is a valid image
        	if ( selectedFile != null && isImage(selectedFile.getName()) ) {
        		profilePicFromCamera = false;
	        	// spawn cropping activity
				Intent cropImageIntent = new Intent(this, CropImage.class);
				fileUri = Uri.fromFile(selectedFile);
				// Same crop settings as the camera path; fileUri now points at the chosen file,
				// which the crop result will not delete.
				int dimen = ProfileScreen.PIC_W > 500 ? 500 : ProfileScreen.PIC_W;
				cropImageIntent.putExtra("data", fileUri);
				cropImageIntent.putExtra("image-path", fileUri.getPath());
				cropImageIntent.putExtra("outputX", dimen);
				cropImageIntent.putExtra("outputY", dimen);
				cropImageIntent.putExtra("aspectX", 1);
				cropImageIntent.putExtra("aspectY", 1);
				cropImageIntent.putExtra("scale", true);
				cropImageIntent.putExtra("return-data", true);
				startActivityForResult(cropImageIntent, CROP_IMAGE_REQUEST);
        	}
        	
        	break;
        }
	}
	
	/**
	 * Returns the File itself, not a Uri; the caller builds the Uri.
	 */
	private static File getOutputMediaFileUri(Context appContext){
		return getOutputMediaFile(appContext);
	}
	
	// Returns a new timestamped image file on external storage,
	// or null if the storage is not mounted or the directory cannot be created
	private static File getOutputMediaFile(Context appContext){
	    File mediaStorageDir = null;
		// Only mounted external storage counts; read-only or absent storage returns null and the
		// camera is not started.
		String media_state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(media_state))
		{
			mediaStorageDir = new File(Environment.getExternalStorageDirectory(), appContext.getString(R.string.app_name));

		    // Create the storage directory if it does not exist
		    if (! mediaStorageDir.exists()){
		        if (! mediaStorageDir.mkdirs()){
		        	Log.d(appContext.getString(R.string.app_name), "failed to create directory");
		            return null;
		        }
		    }

		    // Create a media file name
		    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		    // The name has one-second resolution, so two calls within the same second return the
		    // same path.
		    File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
		   		"IMG_"+ timeStamp + ".jpg");

		    return mediaFile;

		}
		else
		{
			return null;
		}

	}
	
	/**
     * Get a file path from a Uri. Uses the _data column for content Uris
     * and the path for file Uris.
     *
     * @param context The context.
     * @param uri The Uri to query.
     * @return the file path, or null if it cannot be resolved
     */
    public static String getPath(final Context context, final Uri uri) throws URISyntaxException {

        // Scheme comparison ignores case; any scheme other than content or file returns null.
        if ( "content".equalsIgnoreCase(uri.getScheme()) ) {
        	String[] projection = { "_data" };
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null,
                        null);
                // Any exception here, including a null cursor from the resolver or a missing _data
                // column, is swallowed and the method returns null; an empty cursor also gives
                // null.
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // ignored, falls through to null
            } finally {
                // The cursor is closed even when the first row is returned from inside the try.
                if (cursor != null) {
                    cursor.close();
                }
            }
        	
        } else if ( "file".equalsIgnoreCase(uri.getScheme()) ) {
        	return uri.getPath();
        }

        return null;
    }

    /**
     * Check whether an input file name is a jpg image
     * @param inFileName name of the input file to be tested 
     * @return true if the file extension is jpg
     */
    public static boolean isImage(String inFileName){
    	// Reversing puts the last extension first: photo.JPG becomes GPJ.otohp, the first dot is
    	// at index 3, GPJ reverses to JPG and matches ignoring case. archive.jpeg yields jpeg and
    	// fails; a name with no dot, or ending in a dot, also fails.
    	String reverse = new StringBuffer(inFileName).reverse().toString();
    	int index = reverse.indexOf('.');
    	if ( index < 0 ) {
    		return false;
    	}
    	String ext = reverse.substring(0, index);    	
    	ext = new StringBuffer(ext).reverse().toString();
    	if ( ext.equalsIgnoreCase("jpg") ){
    		return true;
    	} else {
    		return false;    		
    	}
    }


    
	/**
	 * Writes the status into the shared user record held by DatabaseManager, persists it, then
	 * notifies buddies. Both callers update the label themselves.
	 */
	private void saveStatusMsg(String status){
		
		// set in user
		DatabaseManager.getUserDM().StatusMsg = status;
		UserDMDAO userDMDAO = new UserDMDAOImpl(DatabaseManager
				.getSQLDBase());
		userDMDAO.update(DatabaseManager.getUserDM());
		
		// get buddies with session type flag 0
		BuddyDMDAO buddyDMDAO = new BuddyDMDAOImpl(DatabaseManager.getSQLDBase());
        // Each returned ClientDM is cast to BuddyDM to read its phone number; with no matching
        // buddies the array is empty and the request is still sent.
        List<ClientDM> clientDMList = buddyDMDAO.readField("SessionTypeFlag", ChatScreen.SESSION_TYPE_FLAG_MYCLOUD);
		String buddyPhonesArray[] = new String[ clientDMList.size() ];
        for (int i = 0; i < clientDMList.size(); ++i) {
        	BuddyDM buddy = (BuddyDM) clientDMList.get(i);
            buddyPhonesArray[i] = buddy.PhoneNumber;
        }  

        
		N_ReqChatMsg reqChatMsg = new N_ReqChatMsg();
		reqChatMsg.mMsgType = N_ReqChatMsg.STATUS_CHANGE_MSG;
        // The user's own phone number fills both name and phoneNumber, and the same buddy array
        // fills BuddyPhones and chatMembers.
        reqChatMsg.name = DatabaseManager.getUserDM().PhoneNumber;
        reqChatMsg.phoneNumber = DatabaseManager.getUserDM().PhoneNumber;
        reqChatMsg.BuddyPhones = buddyPhonesArray;
        reqChatMsg.chatMembers = buddyPhonesArray;
        reqChatMsg.ChatMsg = "STATUS";
        reqChatMsg.StatusMsg = status;
        
        // Milliseconds are divided down to seconds before the int cast: 12,345,678 ms gives
        // 12,345.
        reqChatMsg.someID = (int)(System.currentTimeMillis() / 1000L);
		N_ReqChatMsgDAO reqChatMsgDAO = new N_ReqChatMsgDAOImpl(NetworkManager.getCppConnection());
		reqChatMsgDAO.request(reqChatMsg);
	}
	
	/**
	 * Local only: the nickname is stored in the user record and database, with no network request
	 * like the one saveStatusMsg sends.
	 */
	private void saveNickName(String nickname) {
		// set in user
		DatabaseManager.getUserDM().Nickname = nickname;
		UserDMDAO userDMDAO = new UserDMDAOImpl(DatabaseManager
				.getSQLDBase());
		userDMDAO.update(DatabaseManager.getUserDM());
	}
	
}
