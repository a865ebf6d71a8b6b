/*
 * Shows a filterable list of communities filled from fixed sample entries on every start, and lets
 * the user set a nickname from the options menu. onCreate builds the adapter and wires the search
 * box to its filter. onStart reloads the sample rows. The nickName menu item calls showDialog with
 * INPUT_NICKNAME_DIALOG, which reaches onCreateDialog; that dialog's Ok button writes the entered
 * nickname into the shared user record and persists it through the user DAO. The newTopic and
 * refreshCommunity items are reported as handled without doing anything else.
 */
package com.welvador.mycloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.persist.dao.UserDMDAO;
import com.welvador.mycloud.persist.dao.impl.UserDMDAOImpl;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.util.BaseActivity;
import com.welvador.mycloud.ui.util.CommunityArrayAdapter;
import com.welvador.mycloud.ui.util.CommunityData;

import java.util.ArrayList;
import java.util.List;

public class CommunityScreen extends BaseActivity
{
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog; the two must stay equal for
     * the nickname dialog to appear.
     */
    private static final int INPUT_NICKNAME_DIALOG = 0;
    private CommunityArrayAdapter mCommunityArrayAdapter;
    private EditText searchBox = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.community_screen);

        // The adapter is built around this list; rows are added through the adapter rather than to
        // the list directly.
        final List<CommunityData> communityDataList= new ArrayList<CommunityData>();
        mCommunityArrayAdapter = new CommunityArrayAdapter(this, R.layout.community_list_item, communityDataList);
        ListView listView = (ListView)findViewById(R.id.community_list);
        listView.setAdapter(mCommunityArrayAdapter);

        searchBox = (EditText) findViewById(R.id.searchb2);
        // Each text change passes the full search text to the adapter's filter.
        searchBox.addTextChangedListener(filterTextWatcher);

        // Register on click callback
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                CommunityData communityData = (CommunityData)parent.getItemAtPosition(position);
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        loadDummyData();
    }

    /*
    * Dummy info
     */
    private void loadDummyData()
    {
        CommunityData[] communityData = {new CommunityData("Coding causes Cancer", "1,000,000 members"), new CommunityData("The rich also cry", "9,000 members"), new CommunityData("Aliens do exist", "50,000 members")};
        // Runs on every onStart: the rows of the previous start are dropped first.
        mCommunityArrayAdapter.clear();
        for(int i = 0; i < communityData.length; i ++)
        {
            mCommunityArrayAdapter.add(communityData[i]);
        }
        // Sorting runs after all three rows are added, so whatever order the adapter's sort
        // applies covers the full set.
        mCommunityArrayAdapter.notifyDataSetInvalidated();
        mCommunityArrayAdapter.sort();
    }

    private TextWatcher filterTextWatcher = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            mCommunityArrayAdapter.getFilter().filter(s);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.community_menu, menu);
        // Returning true is what makes the inflated menu display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True marks the item as consumed; unknown items fall through to the superclass so its own
        // handling still runs.
        boolean ret = false;

        switch(item.getItemId())
        {
            case R.id.nickName:
                showDialog(INPUT_NICKNAME_DIALOG);
                ret = true;
                break;
            case R.id.newTopic:
                ret = true;
                break;
            case R.id.refreshCommunity:
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Any id other than INPUT_NICKNAME_DIALOG returns null, so no dialog is shown for it.
        Dialog dialog = null;
        switch(id)
        {
            case INPUT_NICKNAME_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent; the view is kept final so the Ok listener can read the
                // nickname field from it later.
                final View textEntryView = factory.inflate(R.layout.input_nickname_dialog, null);
                AlertDialog.Builder passPhraseDialogBuilder = new AlertDialog.Builder(this);
                passPhraseDialogBuilder.setTitle("Nickname");
                passPhraseDialogBuilder.setView(textEntryView);
                passPhraseDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        EditText et =  (EditText)textEntryView.findViewById(R.id.newNickname);
                        String nickname = et.getText().toString();
                        // Changes the shared in-memory user record first and then stores that same
                        // object, so memory and database agree. Empty input stores an empty
                        // nickname.
                        DatabaseManager.getUserDM().Nickname = nickname;
                        UserDMDAO userDMDAO = new UserDMDAOImpl(DatabaseManager.getSQLDBase());
                        userDMDAO.update(DatabaseManager.getUserDM());
                    }
                });

                // Under Android's managed-dialog scheme this dialog is built once per id and
                // reused. A later showDialog call therefore shows the same view, with whatever
                // text was last typed.
                dialog = passPhraseDialogBuilder.create();
                break;
        }
        return dialog;
    }
}
