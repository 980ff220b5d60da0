/*
 * Displays the mail inbox held by a bound background service, reads unread messages aloud, and
 * offers per-message actions through a long-press menu. onResume registers for inbox-update
 * broadcasts and binds the service, and onPause undoes both. On connecting, the activity either
 * asks the service for the inbox or shows the list it already holds; each refresh hands the
 * service's MessagesList to the adapter. A long press stores the selected message's sender as the
 * current recipient, which the mail editor dialog and the action handlers then read.
 */
package org.pritevel.helloandroid.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import org.pritevel.helloandroid.R;
import org.pritevel.helloandroid.map.MyMapActivity;
import org.pritevel.helloandroid.service.WalkingService;

/* 
 * Show system messages
 */

public class MessagesActivity extends Activity {

	/**
	 * Bundle key set in onSaveInstanceState. Finding it on restore marks an activity that was
	 * recreated rather than freshly opened.
	 */
	public static final String BUNDLE_STOPPED = "B_STOPPED";

	private static final int DIALOG_NOT_IMPLEMENTED = 0;
	private static final int DIALOG_MAIL_EDITOR = 1;
	
    private WalkingService pWalkingService = null;
    private ServiceConnection pServiceConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
          Log.d("walking", "MessagesActivity connected to service WalkingService" + " oldstate:" + pOldStateStopped);
          pWalkingService = ((WalkingService.WalkingBinder)service).getService();
	      // pOldStateStopped is false after a fresh onCreate, so the inbox is fetched and spoken.
	      // After a restore it is true, so the held list is shown without speech.
	      if (!pOldStateStopped) {
	    	// A true result sets the loading state and leaves the refresh to the inbox-update
	    	// broadcast handled by pIntentReceiver. A false result shows the list and speaks it at
	    	// once.
	    	if (pWalkingService.srvMails.sendInboxRequest()) {
	    	  setLoadingStatus(true);
	    	}
	    	else {
	          onInboxRefresh(true);
	    	}
          } else {
              onInboxRefresh(false);
          }       
      }
      public void onServiceDisconnected(ComponentName className) {
          Log.d("walking", "MessagesActivity disconnetced from service WalkingService");
          pWalkingService = null;
      }
    };
    
    private MessageAdapter pAdapter = null;
    private ListView pListFrame = null;
    private ImageView pLoadingFrame = null;
    private Dialog pCurrDialog = null;
    /**
     * These fields hold the current recipient. A long press or the Autoedit intent extras set
     * them, onPrepareDialog shows the name, and onSendMail sends to the id.
     */
    private String pCurrDestName  = "";
    private int    pCurrDestId  = 0;

    /**
     * The default of true is overwritten to false in onCreate, and onRestoreInstanceState may set
     * it back to true before onResume.
     */
    private boolean pOldStateStopped = true;
    
    private AdapterView.OnItemLongClickListener pLongClickListener = new AdapterView.OnItemLongClickListener() {
    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    		Log.d("walking", "MessagesActivity: Long Clicked User " + id + " at position " + position);
    		
    		// The selection is kept in the adapter because every action handler reads the chosen
    		// message through getSelected().
    		pAdapter.setSelected(position);
    		pCurrDestName = pAdapter.getMessage(pAdapter.getSelected()).getSender();
    		pCurrDestId = pAdapter.getMessage(pAdapter.getSelected()).getSenderId();
    		buildMessageChoices();
			return true;
		}

    };
       
    /**
     * This receiver is registered only between onResume and onPause.
     */
    private BroadcastReceiver pIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           Log.d("walking", "MessagesActivity received intent " + intent.getAction());
           if (action.equals("org.pritevel.helloandroid.WA_INBOX_UPDATE"))
           { 
              onInboxRefresh(true);
           }
        }
     };
     
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("walking", "MessagesActivity.onCreate");
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.messages);
		pOldStateStopped = false;
		
		pLoadingFrame = (ImageView)findViewById(R.id.MsgsLoading);
		pLoadingFrame.setImageDrawable(getResources().getDrawable(android.R.drawable.star_on));
		
		pListFrame = (ListView)findViewById(R.id.MsgsListView);
		pListFrame.setOnItemLongClickListener(pLongClickListener);
	    pAdapter = new MessageAdapter(this, pListFrame);
		
        // The Autoedit extra opens the mail editor straight away for the recipient given by the
        // DestId and DestName extras.
        if (getIntent().getExtras()!=null) {
            boolean autoedit = getIntent().getExtras().getBoolean("Autoedit");
            if (autoedit){
            	pCurrDestId = getIntent().getExtras().getInt("DestId");
            	pCurrDestName = getIntent().getExtras().getString("DestName");
            	showDialog(DIALOG_MAIL_EDITOR);
            }
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Always writes true, so any later restore skips the fetch and speech done on a fresh
		// start.
		outState.putBoolean(BUNDLE_STOPPED, true);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle b) {
		if (b!=null) {
			pOldStateStopped = b.getBoolean(BUNDLE_STOPPED);
			Log.d("walking", "MessagesActivity.onRestoreInstanceState " + b.getBoolean(BUNDLE_STOPPED));
		}
		super.onRestoreInstanceState(b);
	}
    
	
   @Override
   protected Dialog onCreateDialog(int id) {
      // showDialog calls this once per id and then reuses the dialog. pCurrDialog keeps the most
      // recently created one, which onSendMail reads fields from.
      switch(id) {
         case DIALOG_NOT_IMPLEMENTED:            	
            pCurrDialog = new AlertDialog.Builder(MessagesActivity.this)
               .setTitle("This function is not yet implemented!")            	   
               .setNeutralButton("Close", null)
               .create();
        	break;

         case DIALOG_MAIL_EDITOR:            	
             LayoutInflater factory = LayoutInflater.from(this);
          	 android.app.AlertDialog.Builder b = new AlertDialog.Builder(this);
             b.setTitle("Email editor");
             b.setIcon(android.R.drawable.ic_dialog_alert);
             // The inflated layout holds the destination, subject and text fields used in
             // onPrepareDialog and onSendMail.
             b.setView(factory.inflate(R.layout.mailedit, null));
             b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) {
	            	 onSendMail();
	             }
             });                 
 			 b.setNegativeButton("Cancel", null);
			 pCurrDialog = b.create();
			 break;

         default:
            pCurrDialog = super.onCreateDialog(id);
            break;
      }
 
      return pCurrDialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch(id) {
      case DIALOG_MAIL_EDITOR:
  	    ((EditText)dialog.findViewById(R.id.editmailDestination)).setText(pCurrDestName);
  	    break;
  	  }
   }   

   @Override
 	protected void onPause() {
		Log.d("walking", "MessagesActivity is going onPause");
		// This undoes exactly what onResume set up; unbinding fires no onServiceDisconnected, so
		// pWalkingService keeps its last value.
		unbindService(pServiceConnection);
		unregisterReceiver(pIntentReceiver);
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("walking", "MessagesActivity is going onRseume");
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_INBOX_UPDATE"));    	
		bindService( new Intent(this, WalkingService.class), pServiceConnection, Context.BIND_AUTO_CREATE);		
		super.onResume();
	}
	
	// ***************************************************
	// Actions on Mouse Click
	// ***************************************************

	// Envoi un messaggio di posta
	protected void onSendMail() {
		Log.d("walking", "MessagesActivity onSendMail");
		EditText et1 = (EditText)pCurrDialog.findViewById(R.id.editmailSubject);
		EditText et2 = (EditText)pCurrDialog.findViewById(R.id.editmailText);		
        // Subject and text go to pCurrDestId, the recipient from the last long press or from the
        // Autoedit extras.
        pWalkingService.srvMails.sendSendToRequest(et1.getText().toString(), et2.getText().toString(), pCurrDestId);
	}

	// Marca il messagio currente come letto	
	protected void onMarkRead() {
		Log.d("walking", "MessagesActivity onMarkRead");
	    Message m = pAdapter.getMessage(pAdapter.getSelected());
	    // The local unread counter drops only for a message that is still unread, so marking twice
	    // never counts twice. The server request is sent either way.
	    if (!m.getIsReaded())
	    	pWalkingService.srvMails.getList().markAsRead(pAdapter.getSelected());
	    pAdapter.notifyDataSetChanged();
	    pWalkingService.srvMails.sendMarkReadRequest(m.getId());
	    Toast.makeText(getApplicationContext(), "Messaggio marcato come letto!", Toast.LENGTH_SHORT).show();
	}

	// Cancella il messaggio currente
	protected void onDelMail() {
		Log.d("walking", "MessagesActivity onDelMail");
	    Message m = pAdapter.getMessage(pAdapter.getSelected());
	    pWalkingService.srvMails.sendDeleteRequest(m.getId());
	    Toast.makeText(getApplicationContext(), "Messagio cancellato!", Toast.LENGTH_SHORT).show();
	    pAdapter.notifyDataSetChanged();
	}

	// Risctive aa voce il messagio currente
	protected void onReSpeakMessage() {
		Log.d("walking", "MessagesActivity onMarkRead");
		// A negative selection means no message is chosen, so nothing is spoken.
		if (pAdapter.getSelected()>=0) {
		    Message m = pAdapter.getMessage(pAdapter.getSelected());
		    speakMessage(m);
		}
	}
	    
	// Localizza nella mappa l'utente corrente
	protected void onLocalizeUser() {		
		Message msg = pAdapter.getMessage(pAdapter.getSelected());
		// Only a non-negative index opens the map. The map receives the friend's position in the
		// service's friend list, not the sender id.
		int idx = pWalkingService.getFriends().findIndexById(msg.getSenderId());
		if (idx>=0) {
			startActivity(new Intent()
				.setClass(this, MyMapActivity.class)
				.putExtra("SelectedFriend", idx));
		}
	}

	// aggiorno la lista dei messaggi
	protected void onInboxRefresh(boolean speak) {
		MessagesList msgs = pWalkingService.srvMails.getList();
		if (msgs!=null) {
			// Annuncia i messaggi nuovi
			if (speak){
				// One general announcement comes first. Then each message that is unread and not
				// yet spoken is read once, and markAsSpeaked keeps it from being repeated on a
				// later refresh.
				if (msgs.getUnreaded()>0) {
	    			pWalkingService.srvTts.speak("Posta non letta.");					
				}
				for (int i = 0; i < msgs.size(); i++) {
					Message msg = msgs.get(i);
					if (!msg.getIsReaded() && !msg.getIsSpeaked()) {    								
	    				// Pronuncia i messaggi
						speakMessage(msg);
						msg.markAsSpeaked();
					} 
				}																	
			}
			// The adapter receives the service's list itself, and notifyDataSetChanged redraws the
			// rows.
			pAdapter.setMessagesList(msgs);
			setLoadingStatus(false);
		    pAdapter.notifyDataSetChanged();
		}		
	}
		
	private void setLoadingStatus(boolean status) {
	}
	
	// Show the message actions
	private void buildMessageChoices() {
       ArrayAdapter<String> adapter = 
    	   new ArrayAdapter<String>(MessagesActivity.this, R.layout.simple, getResources().getStringArray(R.array.MessagesActions)); 
    
       AlertDialog.Builder alert = new AlertDialog.Builder(MessagesActivity.this);
       alert.setTitle("Email action");
       alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          { 
        	  // These cases follow the order of the R.array.MessagesActions entries. Case 0 opens
        	  // the editor addressed to the sender of the long-pressed message.
        	  switch(which) {
        	  
        	  case 0:	showDialog(DIALOG_MAIL_EDITOR);  break;
        	  case 1:   onMarkRead();		               break;
        	  case 2:	onDelMail();                     break;
        	  case 3:   onReSpeakMessage();              break;
        	  case 4:	onLocalizeUser();                break;
        	  case 5:   showDialog(DIALOG_NOT_IMPLEMENTED);break;
			}
        	
          }
       });
       alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton)
          {}
       });
       alert.show();		
	}

	private void speakMessage(Message msg) {
		String text = msg.getSubject();
    	// Removes a leading "Re:" so it is not read aloud. For example, "Re: Hi" becomes " Hi".
    	if (text.startsWith("Re:")) {
    		text = text.substring(3);
    	}
    	// For example, this gives "Da: <sender>. <subject>. <text>" for the speech service.
    	String speak = "Da: " +  msg.getSender() + ". " + text  + ". " + msg.getText();
        pWalkingService.srvTts.speak(speak);		
	}
}
