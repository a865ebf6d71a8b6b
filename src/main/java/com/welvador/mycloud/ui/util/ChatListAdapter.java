/*
 * Turns each ChatListData into a chat bubble view. getView picks a layout by entryFlag and builds
 * the text from the message, the formatted time, and a tick or sender name. For file entries it
 * also wires Play, View and Download buttons and shows transfer progress, and for plain text
 * entries it swaps smiley and tick strings for image spans. A fresh view is inflated on every call
 * and convertView is not reused, so row state lives in the ChatListData objects, which the click
 * handlers change directly and the next redraw reads back.
 */
package com.welvador.mycloud.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.network.NTServices;
import com.welvador.mycloud.persist.models.ChatMsgDM;
import com.welvador.mycloud.ui.ChatScreen;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public class ChatListAdapter extends ArrayAdapter<ChatListData> {
   private Comparator<ChatListData> mChatListDataSort = new ChatListDataSort();

   /**
    * Kept so click handlers can cast it to ChatScreen for audio playback, so the adapter must be
    * built with a ChatScreen context when audio rows can appear.
    */
   private Context mContext = null;

   public ChatListAdapter(Context context, int textViewResourceId, List<ChatListData> objects) {
      super(context, textViewResourceId, objects);
      this.mContext = context;
   }

   public ChatListAdapter(Context context, int textViewResourceId, ChatListData[] objects) {
      super(context, textViewResourceId, objects);
      this.mContext = context;
   }


   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      final ChatListData result = getItem(position);

      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      RelativeLayout view = null;
      
      CharSequence content = null;

      // Every row must carry one of the six non-NONE flags, because view is used after this chain
      // whichever branch ran.
      if (result.entryFlag == ChatListData.ENTRY_NOTIFY) {
    	  view = (RelativeLayout)inflater.inflate(R.layout.chat_notify, null, false);

    	  content = result.textData;
      }
      else if (result.entryFlag == ChatListData.ENTRY_AD) {
    	  view = (RelativeLayout)inflater.inflate(R.layout.chat_ad, null, false);

    	  content = result.textData;
      }
      else if (result.entryFlag == ChatListData.ENTRY_BUDDY_MSG) {
    	  view = (RelativeLayout)inflater.inflate(R.layout.chat_buddy, null, false);

    	  // getTimestamp holds seconds. It is widened to long before multiplying, so 1,500,000,000
    	  // becomes 1,500,000,000,000 ms instead of overflowing int.
    	  String time = AppGeneral.formatDateTimeForDisplay(((long)result.getTimestamp()*1000));
    	  if (result.mBuddyName == null) {
    		  content = result.textData + "\n\n" + time;
    	  } else {
    		  content = result.textData + "\n\n" + time + "\n" + result.mBuddyName;
    	  }
      }
      else if (result.entryFlag == ChatListData.ENTRY_MY_MSG) {
    	  String tick = null;
    	  // Unsent (offline) messages get their own layout and the first tick string; every other
    	  // delivery flag uses the second.
    	  if (result.deliveryFlag == ChatMsgDM.DELIVERY_FLAG_OFF) {
    		  view = (RelativeLayout)inflater.inflate(R.layout.chat_me_offline, null, false);
    		  tick = ChatScreen.chatTickText[0];
    	  } else {
    		  view = (RelativeLayout)inflater.inflate(R.layout.chat_me, null, false);
    		  tick = ChatScreen.chatTickText[1];
    	  }

    	  String time = AppGeneral.formatDateTimeForDisplay(((long)result.getTimestamp()*1000));
    	  // Gives text, a blank line, then tick and time; the tick string is later turned into an
    	  // icon by the span pass below.
    	  content = result.textData + "\n\n" + tick + " " + time;
      }
      else if (result.entryFlag == ChatListData.ENTRY_FILE_SEND_MSG) {
    	  view = (RelativeLayout) inflater.inflate(R.layout.chat_file_send, null, false);
    	  
    	  String time = AppGeneral.formatDateTimeForDisplay(((long) result.getTimestamp() * 1000));
		  content = result.textData + " " + time;
    	  
		  Button _viewBtn = (Button) view.findViewById(R.id.btn_img_view);
    	  // Audio files get a Play button; images get a viewer intent only when fetchMimeType
    	  // knows the extension, which it does only for jpg.
    	  if (GlobalVars.isAudio(result.mFilePath)) {
    		  _viewBtn.setText("Play");
    		  _viewBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ChatScreen)mContext).playAudio(result.mFilePath);
				}
			});
    	  } else if (GlobalVars.isImage(result.mFilePath)) {
    		  final String mimeType = fetchMimeType(result.mFilePath);
    		  if (mimeType!=null) {
				_viewBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//view file
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The stored path is appended to GlobalVars.FILE_ROOT to form the URI
						// handed to whichever app handles ACTION_VIEW.
						i.setDataAndType(Uri.parse(GlobalVars.FILE_ROOT + result.mFilePath), mimeType);
						v.getContext().startActivity(i);
					}
				});
    		  }
    	  }
    	  
    	  ProgressBar _uploadProgressBar = (ProgressBar) view.findViewById(R.id.uploadProgressBar);
    	  // Until the transfer finishes the bar shows fileTransmCount out of fileTransmMax, as
    	  // they stood when this view was built.
    	  if (result.isTransmitted) {
    		  _viewBtn.setVisibility(View.VISIBLE);
    		  _uploadProgressBar.setVisibility(View.GONE);
    	  } else {
    		  _uploadProgressBar.setMax(result.fileTransmMax);
    		  _uploadProgressBar.setProgress(result.fileTransmCount);
    	  }
    	  
      }else if(result.entryFlag == ChatListData.ENTRY_FILE_RECV_MSG) {
    	  view = (RelativeLayout) inflater.inflate(R.layout.chat_file_recv, null, false);
    	  
    	  String time = AppGeneral.formatDateTimeForDisplay(((long) result.getTimestamp() * 1000));
    	  if (result.mBuddyName == null) {
			content = result.textData + " " + time;
    	  } else {
			content = result.textData + " " + time + "\n\n" + result.mBuddyName;
    	  }
    	  
    	  Button _viewBtn = (Button) view.findViewById(R.id.btn_img_view);
    	  if (GlobalVars.isAudio(result.mFilePath)) {
    		  // Received audio skips the download step: the download button is hidden and Play is
    		  // shown at once.
    		  view.findViewById(R.id.btn_download).setVisibility(View.GONE);
    		  _viewBtn.setVisibility(View.VISIBLE);
    		  _viewBtn.setText("Play");
    		  _viewBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ChatScreen)mContext).playAudio(result.mFilePath);
				}
			});
    	  } else if (GlobalVars.isImage(result.mFilePath)) {
    		  final String mimeType = fetchMimeType(result.mFilePath);
    		  if (mimeType!=null) {
				_viewBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//view file
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse(GlobalVars.FILE_ROOT + result.mFilePath), mimeType);
						v.getContext().startActivity(i);
					}
				});
    		  }
    	  
	    	  
	    	  final Button _downloadBtn = (Button) view.findViewById(R.id.btn_download);
	    	  String downloadMimeType  = fetchMimeType(result.mFilePath);
	    	  final ProgressBar _uploadProgressBar = (ProgressBar) view.findViewById(R.id.uploadProgressBar);
	    	  if (downloadMimeType != null) {
	    		  _downloadBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Setting doDownload on the model, not only on the views, makes the next
						// getView, which builds a fresh view, show the progress bar instead of the
						// button.
						result.doDownload = true;
						v.setVisibility(View.GONE);
						_uploadProgressBar.setVisibility(View.VISIBLE);
						File file = new File(result.mFilePath);
						String fileName = file.getName();
						// Only the last path segment of mFilePath is passed, along with the row's
						// ChatMsg.
						NTServices.downloadFullFile(fileName, result.getmChatMsg(), 0);
					}
				});
	    	  }
	    	  
	    	  // Rows whose Download was never pressed keep the layout's default visibility; once
	    	  // it is pressed, a finished transfer shows View and an unfinished one shows
	    	  // progress.
	    	  if (result.doDownload) {
				  if (result.isTransmitted) {
					_viewBtn.setVisibility(View.VISIBLE);
		    		_uploadProgressBar.setVisibility(View.GONE);
		    		_downloadBtn.setVisibility(View.GONE);
				  } else {
					  _downloadBtn.setVisibility(View.GONE);
					  _uploadProgressBar.setVisibility(View.VISIBLE);
					  _uploadProgressBar.setMax(result.fileTransmMax);
					  _uploadProgressBar.setProgress(result.fileTransmCount);
				  }
	    	  }
    	  }
      }

      
      
      // Set ProfilePic.
      ImageView l_image = (ImageView) view.findViewById(R.id.chat_img);
      // Every entry type reaches this point, so each layout must contain chat_img and chat_msg.
      l_image.setImageBitmap(result.getChatPic());

      // Replace smiley text with smiley icons.
      if (result.entryFlag == ChatListData.ENTRY_BUDDY_MSG || result.entryFlag == ChatListData.ENTRY_MY_MSG) {
	      // Builds parallel token and icon arrays, smileys first and then ticks; a text is copied
	      // only together with the icon at the same position, so the two arrays stay aligned entry
	      // by entry.
	      final String[] texts = new String[ChatScreen.mSmileyText.length + ChatScreen.chatTickText.length];
	      final int icons[] = new int[ChatScreen.mSmileyIcons.length + ChatScreen.chatTickIcons.length];

	      int index = 0;
	      for (int i = 0; i < ChatScreen.mSmileyText.length; i++) {
	    	  if (i < ChatScreen.mSmileyIcons.length) {
	    		  texts[index] = ChatScreen.mSmileyText[i];
	    		  icons[index++] = ChatScreen.mSmileyIcons[i];
	    	  }
	      }
	      for (int j = 0; j < ChatScreen.chatTickText.length; j++) {
	    	  if (j < ChatScreen.chatTickIcons.length) {
	    		  texts[index] = ChatScreen.chatTickText[j];
	    		  icons[index++] = ChatScreen.chatTickIcons[j];
	    	  }
	      }

	      // Only buddy and own messages go through the span pass; notify, ad and file entries show
	      // their text as is.
	      content = replaceSmileyTextWithSmileyPic(texts, icons, content.toString());
      }

      // Set Text.
      TextView name = (TextView) view.findViewById(R.id.chat_msg);
      name.setText(content, TextView.BufferType.SPANNABLE);
      return view;
   }

   /**
    * Scans for each token in array order and puts an ImageSpan over every occurrence in the
    * returned SpannableString. After each match the matched characters in tmpText are overwritten
    * with backticks, which lets indexOf move on to the next occurrence and stops a later, shorter
    * token from matching inside one already spanned. Example: with tokens ':))' then ':)', the
    * text 'a:))' gets span 1..4 and becomes 'a```', so ':)' then finds nothing.
    */
   private SpannableString replaceSmileyTextWithSmileyPic(String[] _textArray, int[] _icons, String _text) {
      SpannableString text = new SpannableString(_text);

      // Matched occurrences are masked in this copy so each is only spanned once.
      String tmpText = new String(_text);
      for (int i=0; i< _textArray.length; i++) {
    	  int index = 0;
    	  while( (index = tmpText.indexOf(_textArray[i])) > -1 )
    	  {
    		  ImageSpan is = new ImageSpan(getContext(), _icons[i]);
      	      text.setSpan(is, index, index + _textArray[i].length(), 0);

      	      StringBuffer tmpBuffer = new StringBuffer();
      	      for (int j=0; j<tmpText.length(); j++)
      	      {
      	    	  if (j >= index && j < index + _textArray[i].length())
      	    	  {
      	    		  tmpBuffer.append('`');
      	    	  }
      	    	  else
      	    	  {
      	    		  tmpBuffer.append(tmpText.charAt(j));
      	    	  }
      	      }
      	      tmpText = tmpBuffer.toString();
    	  }
      }

      return text;
   }

   private String fetchMimeType (String _fileName) {
       // Takes the text after the last dot by reversing the name, cutting before the first dot and
       // reversing back, so 'photo.JPG' gives 'JPG', which matches case-insensitively. Any other
       // extension, or a name with no dot, returns null.
       String reversed = new StringBuffer(_fileName).reverse().toString();
       int extIndex = reversed.indexOf('.');
       if (extIndex > -1) {
	       String ext = reversed.substring(0, extIndex);
	       String extReversed = new StringBuffer(ext).reverse().toString();
	       if (extReversed.equalsIgnoreCase("jpg")) {
	    	   return "image/jpeg";
	       }
       }
       return null;
   }
   
   /**
    * Newest first by timestamp. The subtraction orders correctly while the difference fits in an int,
    * which holds for nonnegative IDs.
    */
   private class ChatListDataSort implements Comparator<ChatListData> {
      @Override
      public int compare(ChatListData arg0, ChatListData arg1) {
         return arg1.getTimestamp() - arg0.getTimestamp();
      }
   }
}
