package com.prilator;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;

public class LogSms extends Activity {

    private static final int SHOW_EMAILDETAILS_ACTIVITY=10;
    private static final int MENU_EXPORT=3;
    private static final int MENU_SEARCH=4;
    private static final CharSequence FILTER_NONE="All";
    private static final CharSequence FILTER_SMS_PASSED="Passed";
    private static final CharSequence FILTER_SMS_PENDING="Pending";
    private static final CharSequence FILTER_SMS_FAILED="Failed";
    private static final int FILTER_OPTION3=3;
    private int currentFilter=FILTER_OPTION3;
    private SimpleCursorAdapter smsAdapter;
    private DBAdapter myDb;
    private Cursor cursorSms;
	private int selectedSmsPosition=0;
	private ImageView imageViewFilterType;
	private String query;
	private long idSearch;
	private ListView lvSms;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.sms1);
      handleIntent(getIntent());
    }
 
    @Override
    protected void onNewIntent(Intent intent) {
      setIntent(intent);
      handleIntent(intent);
    }
    
    private void handleIntent(Intent intent){
    	idSearch=-1L;
      if(Intent.ACTION_SEARCH.equals(intent.getAction())){
        String query=intent.getStringExtra(SearchManager.QUERY);
        doMySearch(query);
      }else if(Intent.ACTION_VIEW.equals(intent.getAction())){
    	String id=intent.getDataString();
    	try{
    		idSearch=Long.parseLong(id);
    	}catch(NumberFormatException e){
    		idSearch=-1;
    	}
    	init();
      }
    }

    private void doMySearch(String query){
    	this.query=query;
        init();
    }
    
	@Override
	public void onStart(){
		super.onStart();
		init();
	}

    private void init(){
		if(this.myDb==null){
	      this.myDb=new DBAdapter(this);
	      this.myDb.open();
		}
		//Close previous cursor if not null
		if(this.cursorSms!=null){
			this.cursorSms.close();
			this.cursorSms=null;
		}
		//Get a cursor for the SMS records to show
		if(idSearch==-1){
			if(query==null){
				this.cursorSms=this.myDb.getAllSms();
			}else{
				this.cursorSms=this.myDb.getAllSmsByContent(query);
				this.setTitle("Searched for \""+query+"\" in all SMS");
			}
		}else{
			this.cursorSms=this.myDb.getSmsRecordById(idSearch);
			this.setTitle("Searched for id:"+idSearch);
		}
        this.imageViewFilterType=(ImageView)findViewById(R.id.ImageViewFilterType);
		String[] columns=new String[]{DBAdapter.TB_SMS_COL1,DBAdapter.TB_SMS_COL2,DBAdapter.TB_SMS_COL3,DBAdapter.TB_SMS_COL4};
		int[] to=new int[]{R.id.TextViewDateTime,R.id.TextViewSender,R.id.TextViewContent,R.id.TextViewSenderDisplayName};			
		this.smsAdapter=new SimpleCursorAdapter(this, R.layout.sms_detail, cursorSms, columns, to);
		this.lvSms=(ListView)findViewById(R.id.ListViewSms);
        lvSms.setAdapter(smsAdapter);
        lvSms.setFastScrollEnabled(true);
        lvSms.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				displayEmailDetails(id,position);
			}        	
        });
        smsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex){
            	switch(columnIndex){
            	case DBAdapter.TB_SMS_TS:
            		//Convert epoch time to human-readable timestamp                    
            		((TextView) view).setText(DateFormat.format("EEE dd MMM yyyy, kk:mm:ss", cursor.getLong(columnIndex)).toString());
            		return true;
            	case DBAdapter.TB_SMS_SENDER:
            		return false;
            	case DBAdapter.TB_SMS_CONTENT:
            		return false;
            	default:
            		return false;
            	}
            }
        });        	
	}

	protected void displayEmailDetails(long id, int position){
		selectedSmsPosition=position;
		Intent ed= new Intent(this,EmailDetails.class);
    	ed.putExtra("sms_id", id);
    	startActivityForResult(ed,SHOW_EMAILDETAILS_ACTIVITY);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	  super.onCreateOptionsMenu(menu);
	  //If this is a search result. Hide options
	  if(query==null && idSearch==-1){
		  MenuItem miExport=menu.add(0, MENU_EXPORT, 0, R.string.omenu_export);
		  MenuItem miSearch=menu.add(0, MENU_SEARCH, 0,R.string.omenu_search);	
		  miExport.setIcon(R.drawable.menu_export);
		  miSearch.setIcon(R.drawable.menu_search);
	  }
	  return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mi){
	   super.onOptionsItemSelected(mi);
	   switch(mi.getItemId()){
	   case MENU_EXPORT:
		   exportSms();
           break;
	   case MENU_SEARCH:
		   onSearchRequested();
           break;
	   }
	   return true;
	}

	//Export records to text file
	private void exportSms(){
	  //Create a filename as of this time
	  String fileName=this.getString(R.string.app_name)+DateFormat.format("_yyyyMMdd_kkmmss", System.currentTimeMillis())+".tsv";
	  // Query SMS record
	  Cursor c=this.myDb.getAllSms();
      StringBuilder sb=new StringBuilder();
      //Create header for file
      //Make more sense to read a tab separated export
      sb.append(DBAdapter.EXPORT_TB_SMS_COL1_HEADER);
      sb.append("\t");
      sb.append(DBAdapter.EXPORT_TB_SMS_COL2_HEADER);
      sb.append("\t");
      sb.append(DBAdapter.EXPORT_TB_SMS_COL4_HEADER);
      sb.append("\t");
      sb.append(DBAdapter.EXPORT_TB_SMS_COL3_HEADER);
      sb.append("\n");
      if(c!=null && c.moveToFirst()){
    	  do{
    		  sb.append(DateFormat.format("dd/MM/yyyy kk:mm:ss",c.getLong(DBAdapter.TB_SMS_TS)));
    		  sb.append("\t");
    		  sb.append(c.getString(DBAdapter.TB_SMS_SENDER));
    		  sb.append("\t");
    		  sb.append(c.getString(DBAdapter.TB_SMS_SENDER_NAME));
    		  sb.append("\t");
    		  sb.append(c.getString(DBAdapter.TB_SMS_CONTENT).replace("\n"," "));
    		  sb.append("\n");
    	  }while(c.moveToNext());
      }
      // Save output to txt file
      File externalStorage=Environment.getExternalStorageDirectory();
      File newExportedFile=new File(externalStorage,fileName);
      try(FileWriter fw=new FileWriter(newExportedFile,false)){ // overwrite old file with new content
        fw.write(sb.toString());
        fw.flush();
        Toast.makeText(this, "Records successfully exported to "+newExportedFile, Toast.LENGTH_LONG).show();
        }catch(Exception e){
        	Toast.makeText(this, "Error exporting records: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
        //Clean up for next recordset
        sb.setLength(0);
      if(c!=null) c.close();
      
	}
	
    @Override
    public boolean onSearchRequested(){
    	return super.onSearchRequested();
    }
    
	@Override
	public void onResume(){
	  super.onResume();
	  //If this is search result. Do not refresh by cursor.requery()
	  if(query==null && idSearch==-1){
		  cursorSms.requery();
		  //Update screen - force update to screen			
		  lvSms.setSelection(selectedSmsPosition);
	  }
	}

	@Override
	public void onStop(){
		super.onStop();
		if(this.cursorSms!=null){
			this.cursorSms.close();
			this.cursorSms=null;
		}
		if(this.myDb!=null){
		  this.myDb.close();
		  this.myDb=null;
		}
	}
    
}
