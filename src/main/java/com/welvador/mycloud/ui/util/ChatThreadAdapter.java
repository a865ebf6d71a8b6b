/*
 * Backs the chat thread list, with one row per conversation showing avatar, name and last message,
 * sorted newest first and filterable by name. It keeps two lists: the ArrayAdapter's shown list
 * and items, the full set. add, remove and clear update both, while the name filter rebuilds only
 * the shown list from items. updateMsg refreshes an existing thread or creates a new row, and
 * these paths reach notifyDataSetChanged, which sorts before redrawing.
 */
package com.welvador.mycloud.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.chat.ChatCacheManager;
import com.welvador.mycloud.chat.models.Buddy;
import com.welvador.mycloud.chat.models.ChatThread;
import com.welvador.mycloud.util.AddressBook;
import com.welvador.mycloud.util.MyZoneApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatThreadAdapter extends ArrayAdapter<ChatThreadData>  {
    private Filter filter = null;
    /**
     * Full, unfiltered set of threads read by the filter and by updateMsg; change it only through
     * add, remove and clear so it stays in step with the shown list.
     */
    public List<ChatThreadData> items = null;

    /**
     * Decoded once per adapter and used by every new thread row as the fallback avatar; threads
     * with more than one number use the group picture.
     */
    private Bitmap mDefaultProfilePic = null;
    private Bitmap mDefaultGroupProfilePic = null;

    private Comparator<ChatThreadData> mChatThreadDataSort = new ChatThreadDataSort();

   public ChatThreadAdapter(Context context, int textViewResourceId, List<ChatThreadData> objects) {
      super(context, textViewResourceId, objects);
      items = new ArrayList<ChatThreadData>();
      // items gets its own copy, while the ArrayAdapter keeps the passed list itself as the shown
      // list.
      items.addAll(objects);
      filter = new NameFilter();

      mDefaultProfilePic = BitmapFactory.decodeResource(MyZoneApplication.getAppContext().getResources(), R.drawable.buddy_profile_default);
      mDefaultGroupProfilePic = BitmapFactory.decodeResource(MyZoneApplication.getAppContext().getResources(), R.drawable.groupchat_profile_default);
   }

   public ChatThreadAdapter(Context context, int textViewResourceId, ChatThreadData[] objects) {
      // ArrayAdapter would keep a fixed-size view of the array, which add, clear and filtering cannot change.
      this(context, textViewResourceId, new ArrayList<ChatThreadData>(Arrays.asList(objects)));
   }

   @Override
   public void notifyDataSetChanged() {
      // Sorting with notify-on-change on would make ArrayAdapter call notifyDataSetChanged again
      // and re-enter this override without end; switching it off for the sort avoids that, and the
      // super call then redraws once.
      this.setNotifyOnChange(false);

      //Sort data
      sort(mChatThreadDataSort);
      this.setNotifyOnChange(true);

      super.notifyDataSetChanged();
   }

   @Override
   public void add(ChatThreadData object) {
      super.add(object);
      items.add(object);
   }

   @Override
   public void clear() {
      super.clear();
      items.clear();
   }

   @Override
   public void remove(ChatThreadData object) {
      super.remove(object);
      items.remove(object);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ChatThreadData result = getItem(position);

      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      LinearLayout view = null;


      // Use layouts with different column widths.
      // This is to handle rendering of buddy names properly.
      if (position % 2 == 0) {
          if (!result.isRead) {
              view = (LinearLayout) inflater.inflate(R.layout.chat_tab_list_item_1_highlight, null, false);
          } else {
              view = (LinearLayout) inflater.inflate(R.layout.chat_tab_list_item_1, null, false);
          }
      } else {
          if (!result.isRead) {
              view = (LinearLayout) inflater.inflate(R.layout.chat_tab_list_item_highlight, null, false);
          } else {
              view = (LinearLayout) inflater.inflate(R.layout.chat_tab_list_item, null, false);
          }
      }

      // Set ProfilePic.
      ImageView l_image = (ImageView) view.findViewById(R.id.buddy_pic);
      l_image.setImageBitmap(result.getProfilePic());

      // Set Name
      TextView name = (TextView) view.findViewById(R.id.buddy_name);
      name.setText(result.buddyName, TextView.BufferType.SPANNABLE);

      // Set LastChat.
      TextView lastchat = (TextView) view.findViewById(R.id.chat_msg);
      lastchat.setText(result.lastChat, TextView.BufferType.SPANNABLE);

      return view;
   }


	@Override
    public Filter getFilter() {
        if(filter==null){
            filter = new NameFilter();
        }

        return filter;
    }

    private class NameFilter extends Filter {
       @Override
       protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on Filter's worker thread; matching is a case-insensitive substring test on
            // buddyName.
            constraint = constraint == null ? null : constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            if(constraint != null && constraint.toString().length() > 0) {
                List<ChatThreadData> filt = new ArrayList<ChatThreadData>();
                List<ChatThreadData> lItems = new ArrayList<ChatThreadData>();

                synchronized (this) {
                    lItems.addAll(items);
                }

                for(int i = 0, l = lItems.size(); i < l; i++) {
                    ChatThreadData m = lItems.get(i);
                    if(m.buddyName.toString().toLowerCase().contains(constraint)) {
                        filt.add(m);
                    }
                }

                result.count = filt.size();
                result.values = filt;
            } else {
                synchronized(this) {
                    // A null or empty query hands back items itself, so publishResults re-adds
                    // every thread.
                    result.values = items;
                    result.count = items.size();
                }
            }

            return result;
        }

       @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<ChatThreadData> filtered = (ArrayList<ChatThreadData>) results.values;

            // Calls the ArrayAdapter methods directly, bypassing this class's clear and add so
            // items stays whole; each super.add may notify and sort along the way.
            ChatThreadAdapter.super.clear();
            for(int i = 0, l = filtered.size(); i < l; i++) {
            	ChatThreadAdapter.super.add(filtered.get(i));
            }

            notifyDataSetChanged();
        }
    }

   private class ChatThreadDataSort implements Comparator<ChatThreadData> {
      @Override
      public int compare(ChatThreadData arg0, ChatThreadData arg1) {
         // Newest first: with arg0 at 200 and arg1 at 100 the result is -100, so arg0 comes first.
         // The long difference is narrowed to int.
         return (int) (arg1.timestamp - arg0.timestamp);
      }
   }

   /**
    * Matches a thread by its set of reduced phone numbers, ignoring order and duplicates, plus its
    * session type. A match gets the new text, the current time in seconds and the read state of
    * the cached thread's first message, then a re-sort. With no match, a new row is built from the
    * cached thread's buddy names with _chatTimestamp as its time and added.
    */
   public void updateMsg(String _lastChat, int _sessionType, String[] _phoneNumbers, long _chatTimestamp, boolean _isMine) {
      Set<String> phoneNumbersSet = new HashSet<String>();
      for (int i=0; i<_phoneNumbers.length; i++) {
          phoneNumbersSet.add(AddressBook.reducePhoneNumber(_phoneNumbers[i]));
      }

      boolean isFound = false;
      // Searches items, not the shown rows, so a thread hidden by the search filter is found too.
      for (int i=0; i<items.size(); i++) {
         ChatThreadData chatThreadData = items.get(i);
         Set<String> itemPhoneNumbersSet = new HashSet<String>();
         for (int j=0; j<chatThreadData.getmPhoneNumbers().length; j++) {
        	 itemPhoneNumbersSet.add(AddressBook.reducePhoneNumber(chatThreadData.getmPhoneNumbers()[j]));
         }

         // Two-way containsAll means the sets are equal, so a group thread does not match a
         // one-to-one thread that shares a number.
         if (phoneNumbersSet.containsAll(itemPhoneNumbersSet) && itemPhoneNumbersSet.containsAll(phoneNumbersSet)) {
            if (chatThreadData.getSessionType() == _sessionType) {
               chatThreadData.lastChat = _lastChat;
               chatThreadData.timestamp = System.currentTimeMillis()/1000;

               //Find the status of last chat message.
 			  ChatThread chatThread = ChatCacheManager.getChatThread(phoneNumbersSet, _sessionType);
		      // Read state comes from element 0 of the cached thread's message list, so that
		      // thread must exist and hold at least one message.
		      chatThreadData.isRead = chatThread.mChatMsgList.get(0).mChatMsgDM.isRead==1;

               notifyDataSetChanged();
               isFound = true;
               break;
            }
         }
      }

      // If not found, then add a new message.
      if (!isFound) {
    	  
    	  // Unlike the search above, these numbers go to the cache lookup unreduced.
    	  Set<String> buddyNumbersSet = new HashSet<String>();
    	    for (int i=0; i<_phoneNumbers.length; i++) {
    	    	buddyNumbersSet.add(_phoneNumbers[i]);
    	    }

    	    //Find Buddy Name for the message.
 		   ChatThread chatThread = ChatCacheManager.getChatThread(buddyNumbersSet, _sessionType);


 		   List<String> buddyNames = new ArrayList<String>();

 		   for (int i=0; i<chatThread.mBuddyList.size(); i++) {
 				Buddy buddy = chatThread.mBuddyList.get(i);
 				buddyNames.add(buddy.mBuddyDM.Name);
 			}

 		   Bitmap defaultProfilePic = mDefaultProfilePic;
 		   if (_phoneNumbers.length > 1) {
 			   defaultProfilePic = mDefaultGroupProfilePic;
 		   }

          ChatThreadData chatThreadData = new ChatThreadData(_phoneNumbers, defaultProfilePic, _sessionType);

          // List.toString gives the bracketed, comma-separated form, such as [A, B].
          chatThreadData.buddyName = buddyNames.toString();

          chatThreadData.lastChat = _lastChat;
          chatThreadData.timestamp = _chatTimestamp;

          chatThreadData.isRead = chatThread.mChatMsgList.get(0).mChatMsgDM.isRead==1;

          // The overridden add puts the row in both lists and, through notify-on-change, sorts it
          // into place.
          add(chatThreadData);
      }
   }

}
