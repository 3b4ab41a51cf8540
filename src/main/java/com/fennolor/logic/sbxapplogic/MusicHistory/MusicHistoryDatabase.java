/*
 * Keeps a per-device history of played tracks in a local SQLite table named MusicHistory, and
 * reads that history back as counts, track lists and prune candidates. open() builds the private
 * DbHelper and stores its writable database in a field that every query, insert, update and delete
 * method then uses, so open() must run before any of them and close() after the last. Reads pick
 * rows by device name plus a group of source modes, chosen either by an integer db_flag or by a
 * list of modes turned into SQL text by buildSourceModeCondition. Track lists come back as
 * String[][] rows sorted newest-played first. getOldestTrackIds returns the _id values of the
 * least recently played rows beyond a keep count, and deleteTrack removes a row by such an _id.
 */
package com.fennolor.logic.sbxapplogic.MusicHistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennolor.logic.sbxapplogic.Log;
import com.fennolor.logic.sbxapplogic.MusicLibrary.DeviceSourceDefinition.MODES;

import java.util.ArrayList;

public class MusicHistoryDatabase {
	
	/**
	 * Set by open() and closed by close(); it stays null until open() runs.
	 */
	private DbHelper dbHelper;

    private Context context;

    /**
     * Writable handle obtained in open(); each data method reads or writes through it and throws a
     * NullPointerException if open() has not run yet.
     */
    private SQLiteDatabase database;
    
	/**
	 * Only stores the context; no database work happens until open() is called.
	 */
	public MusicHistoryDatabase(Context c) {
		this.context = c;
	}
	
	/**
	 * Returns the stored play_count of the first row matching the track id, source mode and device
	 * name, or 0 when no row matches. The filter values are joined into the selection text as
	 * given rather than bound as arguments, so the strings the caller passes become part of the
	 * SQL.
	 */
	public int getPlayCount(int track_id, int source_mode, String blue_device_name){
		
		String[] columns = new String[] { "track_id",
									      "source_mode",
									      "artist",
									      "title",
									      "device_name",
									      "play_count"
									    };
		
		 Cursor c = database.query("MusicHistory", columns,
		    		 			   "track_id=" +track_id+ " and " +
		    		 			   "source_mode=" +source_mode+ " and " +
		    		 			   "device_name=" +blue_device_name
		    		 			   ,null, null, null, null);
		    
		 if (c != null && c.moveToFirst()){
			 // Index 5 is play_count, the sixth entry in the columns projection; reordering that
			 // array changes which value is read here.
			 int play_count = c.getInt(5);
			 c.close();
			 return play_count;
		 }
			
		 else {
			// The cursor is closed on both branches, so neither outcome leaves it open.
			if (c != null)
				c.close();
			return 0;
		 }

	}
	
	/**
	 * Looks up the _id of a history row by all six identifying fields and returns it, or -1 when
	 * nothing matches. The matched file name, artist, album and device name are only written to
	 * the debug log, not returned.
	 */
	public int findTrackId(String file_Name, String artist_Name, String album_Name, String dev_Name, int source_mode, int trackId) {
	    int ret = -1;
	    
		String[] columns = new String[] { "_id", 
										  "file_name", 
										  "artist",
										  "album",
										  "device_name",
										  "source_mode",
										  "track_id"
						    		    };
		
    	Cursor c = database.query("MusicHistory", columns,
					 			  "track_id=" +trackId+ " and "+
					 			  "source_mode=" +source_mode+ " and "+
					 			  "file_name=" +file_Name+ " and "+
					 			  "artist=" +artist_Name+ " and "+
					 			  "album=" +album_Name+ " and "+
					 			  "device_name=" +dev_Name
								 ,null, null, null, null);

	    
	    // Only the first matching row is read and any further duplicates are ignored; the cursor
	    // is closed whether or not a row was found.
	    if (c != null){
	    	if (c.moveToFirst()){
	    		ret = c.getInt(0);

	    		String result_file_name = c.getString(1);
	    		String result_artist = c.getString(2);
	    		String result_album = c.getString(3);
	    		String result_dev_name = c.getString(4);
	    		
	    		Log.debug("SbxAppLogic.MusicHistoryDatabase", result_file_name);
	    		Log.debug("SbxAppLogic.MusicHistoryDatabase", result_artist);
	    		Log.debug("SbxAppLogic.MusicHistoryDatabase", result_album);
	    		Log.debug("SbxAppLogic.MusicHistoryDatabase", result_dev_name);
	    	}
	    	c.close();
	    }
	    
	    return ret;
	    
	}

	/**
	 * Counts this device's rows whose source_mode falls in a group picked by db_flag: 1 is SD_1 to
	 * SD_4, 2 is USB_1 and USB_2, 3 is SD and USB together, 4 is WIFI_AUDIO_1, 5 is RADIO plus the
	 * SD modes, and 6 is RADIO alone.
	 */
	public long countTracksByDevice(String blue_device_name, int db_flag){
		
		int sd1_mode = MODES.SD_1.getValue();
		int sd2_mode = MODES.SD_2.getValue();
		int sd3_mode = MODES.SD_3.getValue();
		int sd4_mode = MODES.SD_4.getValue();
		int usb1_mode = MODES.USB_1.getValue();
		int usb2_mode = MODES.USB_2.getValue();
		int wifi_mode = MODES.WIFI_AUDIO_1.getValue();
		int radio_mode = MODES.RADIO.getValue();
		
		String cmd = "";
		
		// For db_flag 2 the text becomes SELECT COUNT(*) FROM MusicHistory WHERE
		// device_name=<name> and (source_mode=<USB_1 value> or source_mode=<USB_2 value>), with
		// the mode numbers taken from MODES.
		switch (db_flag) {
        case 1:
        	cmd = "SELECT COUNT(*) FROM MusicHistory WHERE "
					+ "device_name=" + blue_device_name + " and"
					+ " (source_mode=" + sd1_mode
					+ " or source_mode=" + sd2_mode
					+ " or source_mode=" + sd3_mode
					+ " or source_mode=" + sd4_mode + ")";
		    break;
        case 2:
        	cmd = "SELECT COUNT(*) FROM MusicHistory WHERE "
					+ "device_name=" + blue_device_name + " and"
					+ " (source_mode=" + usb1_mode
					+ " or source_mode=" + usb2_mode + ")";
		    break;
        case 3:
        	cmd = "SELECT COUNT(*) FROM MusicHistory WHERE "
					+ "device_name=" + blue_device_name + " and"
					+ " (source_mode=" + sd1_mode
					+ " or source_mode=" + sd2_mode
					+ " or source_mode=" + sd3_mode
					+ " or source_mode=" + sd4_mode
					+ " or source_mode=" + usb1_mode
					+ " or source_mode=" + usb2_mode + ")";
		    break;
        	
        case 4:
        	cmd = "SELECT COUNT(*) FROM MusicHistory WHERE "
					+ "device_name=" + blue_device_name + " and"
					+ " source_mode=" + wifi_mode;
		    break;
        	
        case 6:
        	cmd = "SELECT COUNT(*) FROM MusicHistory WHERE "
					+ "device_name=" + blue_device_name + " and"
					+ " source_mode=" + radio_mode;
		    break;
        	
        case 5:
        	cmd = "SELECT COUNT(*) FROM MusicHistory WHERE "
					+ "device_name=" + blue_device_name + " and"
					+ " (source_mode=" + radio_mode
					+ " or source_mode=" + sd1_mode
					+ " or source_mode=" + sd2_mode
					+ " or source_mode=" + sd3_mode
					+ " or source_mode=" + sd4_mode + ")";
		    break;
        // Unlisted flags, including 0 and negatives, count like case 3 (SD plus USB), whereas
        // queryTracks returns null for an unlisted flag.
        default:
        	cmd = "SELECT COUNT(*) FROM MusicHistory WHERE "
					+ "device_name=" + blue_device_name + " and"
					+ " (source_mode=" + sd1_mode
					+ " or source_mode=" + sd2_mode
					+ " or source_mode=" + sd3_mode
					+ " or source_mode=" + sd4_mode
					+ " or source_mode=" + usb1_mode
					+ " or source_mode=" + usb2_mode + ")";
		    break;
        }
		// simpleQueryForLong reads the single COUNT(*) value from the first column of the first
		// result row.
		long tracks_cnt = database.compileStatement(cmd).simpleQueryForLong();
		
		return tracks_cnt;
	}
	
	/**
	 * Adds one history row from the given fields and returns its new _id, or -1, which
	 * SQLiteDatabase.insert reports on failure. Calling it twice with the same values adds two
	 * rows; findTrackId and updatePlayStats are the methods that work on an existing row.
	 */
	public long insertTrack(String blue_device_name, String friendly_bt_name, int source_mode, String user_profile,
					        int track_id, String track_name, String folder_name, String playlist, String mimetype,
					        String title, String artist, String album, String genre, long album_art, int elapse_time,
					        int duration, int playcount, long last_play_time, 
					        String extra01, String extra02, String extra03, String extra04, String extra05){
		
		ContentValues cv = new ContentValues();
		cv.put("device_name", blue_device_name);
		cv.put("friendly_bt_name", friendly_bt_name);
		cv.put("source_mode", source_mode);
		cv.put("user_profile", user_profile);
		cv.put("track_id", track_id);
		// The track_name parameter is stored in the file_name column, which findTrackId and the
		// track-list queries read back.
		cv.put("file_name", track_name);
		cv.put("folder_name", folder_name);
		cv.put("playlist", playlist);
		cv.put("mimetype", mimetype);
		cv.put("title", title);
		cv.put("artist", artist);
		cv.put("album", album);
		cv.put("genre", genre);
		cv.put("album_art", album_art);
		cv.put("elapse_time", elapse_time);
		cv.put("duration", duration);
		cv.put("play_count", playcount);
		// last_played_time drives the newest-first order of the track lists and the oldest-first
		// order used by getOldestTrackIds.
		cv.put("last_played_time", last_play_time);
		cv.put("extra_1", extra01);
		cv.put("extra_2", extra02);
		cv.put("extra_3", extra03);
		cv.put("extra_4", extra04);
		cv.put("extra_5", extra05);
		
		return database.insert("MusicHistory", null, cv);
	}
	
	/**
	 * Counts this device's rows whose source_mode is one of the listed modes, running the complete
	 * COUNT statement that buildSourceModeCondition returns for flag 1.
	 */
	public long countTracks(String blue_device_name, ArrayList source_mode_arraylist){
	
		// An empty list, or one holding only unrecognised modes, yields the condition (0), so the
		// count comes out as 0.
		String cmd = buildSourceModeCondition(1, blue_device_name, source_mode_arraylist);
		
		long tracks_cnt = database.compileStatement(cmd).simpleQueryForLong();
		
		return tracks_cnt;
	}
	
    /**
     * Creates the helper, which creates the MusicHistory table on first use or rebuilds it on a
     * version change, then keeps the writable database for the other methods. Returns this so the
     * call can be chained after the constructor.
     */
    public MusicHistoryDatabase open() {
        dbHelper = new DbHelper(context);
        // getWritableDatabase opens or creates the database file and throws SQLiteException if it
        // cannot be opened for writing.
        database = dbHelper.getWritableDatabase();
        return this;
    }
    
    // flag 1 builds a complete COUNT query, flag 3 only the source_mode condition (ending with ")")
    public String buildSourceModeCondition(int db_flag, String blue_device_name, ArrayList source_mode_arraylist){
    	int sd1_mode = MODES.SD_1.getValue();
		int sd2_mode = MODES.SD_2.getValue();
		int sd3_mode = MODES.SD_3.getValue();
		int sd4_mode = MODES.SD_4.getValue();
		int usb1_mode = MODES.USB_1.getValue();
		int usb2_mode = MODES.USB_2.getValue();
		int wifi_mode = MODES.WIFI_AUDIO_1.getValue();
		MODES.RADIO.getValue();
		
		String cmd = "";
		
		switch (db_flag) {
        case 1:
        	// The header opens a parenthesis that the tail must close; each path through the tail
        	// code below, including the end repair, ends it with ')'.
        	String cmd_header = "SELECT COUNT(*) FROM MusicHistory WHERE "
        						+ "device_name=" + blue_device_name + " and ("; 
        	String cmd_tail = "";
        					
        	// Each recognised mode appends 'source_mode = N or ', and the last list element closes
        	// with ')' instead. Entries matching none of the seven tested modes (SD_1 to SD_4,
        	// USB_1, USB_2, WIFI_AUDIO_1) add nothing, and that includes RADIO.
        	for (int i=0; i<source_mode_arraylist.size(); i++){
        		boolean lastElement = false;
        		
        		if (i == (source_mode_arraylist.size()-1)){
        			lastElement = true;
        		} 
        		// The (Integer) cast needs every element to be an Integer: another type throws
        		// ClassCastException and a null element throws NullPointerException on unboxing.
        		if ( (Integer)source_mode_arraylist.get(i) == sd1_mode ){
        			if (lastElement)
        				cmd_tail += "source_mode = " + sd1_mode + ")";
        			else
        				cmd_tail += "source_mode = " + sd1_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == sd2_mode ){
        			if (lastElement)
        				cmd_tail += "source_mode = " + sd2_mode + ")";
        			else
        				cmd_tail += "source_mode = " + sd2_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == sd3_mode ){
        			if (lastElement)
        				cmd_tail += "source_mode = " + sd3_mode + ")";
        			else
        				cmd_tail += "source_mode = " + sd3_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == sd4_mode ){
        			if (lastElement)
        				cmd_tail += "source_mode = " + sd4_mode + ")";
        			else
        				cmd_tail += "source_mode = " + sd4_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == usb1_mode ){
        			if (lastElement)
        				cmd_tail += "source_mode = " + usb1_mode + ")";
        			else
        				cmd_tail += "source_mode = " + usb1_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == usb2_mode ){
        			if (lastElement)
        				cmd_tail += "source_mode = " + usb2_mode + ")";
        			else
        				cmd_tail += "source_mode = " + usb2_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == wifi_mode ){
        			if (lastElement)
        				cmd_tail += "source_mode = " + wifi_mode + ")";
        			else
        				cmd_tail += "source_mode = " + wifi_mode + " or ";
        		} 
        	}
        	
        	// Repairs the tail when the last element was skipped or the list was empty. Example
        	// with [SD_1, U], where U is not one of the tested modes: step 0 gives 'source_mode =
        	// <SD_1 value> or ', step 1 adds nothing, and cutting the four characters of ' or '
        	// leaves 'source_mode = <SD_1 value>)'. An empty list leaves '' and becomes '0)', so
        	// the WHERE ends in (0) and matches no row.
        	if (cmd_tail.endsWith(" or "))
        		cmd_tail = cmd_tail.substring(0, cmd_tail.length() - 4) + ")";
        	else if (!cmd_tail.endsWith(")"))
        		cmd_tail += "0)";
        	Log.debug("SbxAppLogic.MusicHistoryDatabase", "condition : " +cmd_tail);
        	Log.debug("SbxAppLogic.MusicHistoryDatabase", "starter : " +cmd_header);
        	Log.debug("SbxAppLogic.MusicHistoryDatabase", "combined : " +cmd_header + cmd_tail);
        	
        	cmd = cmd_header + cmd_tail;
		    break;
        // Flags 2, 4, 5, 6 and any other value return the empty string assigned above.
        case 2:
    
		    break;
        // Builds the same OR list as case 1 without the SELECT header or the opening parenthesis.
        // queryTracksByModes supplies 'device_name=... and (' in front, and this text closes that
        // parenthesis.
        case 3:
        	cmd = "";
        					
        	for (int i=0; i<source_mode_arraylist.size(); i++){
        		boolean lastElement = false;
        		
        		if (i == (source_mode_arraylist.size()-1)){
        			lastElement = true;
        		} 
        		if ( (Integer)source_mode_arraylist.get(i) == sd1_mode ){
        			if (lastElement)
        				cmd += "source_mode = " + sd1_mode + ")";
        			else
        				cmd += "source_mode = " + sd1_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == sd2_mode ){
        			if (lastElement)
        				cmd += "source_mode = " + sd2_mode + ")";
        			else
        				cmd += "source_mode = " + sd2_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == sd3_mode ){
        			if (lastElement)
        				cmd += "source_mode = " + sd3_mode + ")";
        			else
        				cmd += "source_mode = " + sd3_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == sd4_mode ){
        			if (lastElement)
        				cmd += "source_mode = " + sd4_mode + ")";
        			else
        				cmd += "source_mode = " + sd4_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == usb1_mode ){
        			if (lastElement)
        				cmd += "source_mode = " + usb1_mode + ")";
        			else
        				cmd += "source_mode = " + usb1_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == usb2_mode ){
        			if (lastElement)
        				cmd += "source_mode = " + usb2_mode + ")";
        			else
        				cmd += "source_mode = " + usb2_mode + " or ";
        		} else if ( (Integer)source_mode_arraylist.get(i) == wifi_mode ){
        			if (lastElement)
        				cmd += "source_mode = " + wifi_mode + ")";
        			else
        				cmd += "source_mode = " + wifi_mode + " or ";
        		} 
        	}
        	
        	// Same end repair as case 1: a trailing ' or ' becomes ')' and an empty result becomes
        	// '0)'.
        	if (cmd.endsWith(" or "))
        		cmd = cmd.substring(0, cmd.length() - 4) + ")";
        	else if (!cmd.endsWith(")"))
        		cmd += "0)";
        	Log.debug("SbxAppLogic.MusicHistoryDatabase", "condition : " +cmd);
		    break;
        case 4:
        	
		    break;
        case 6:
        	
		    break;
        case 5:
        	
		    break;
    
        default:
        	
		    break;
        }
		
		return cmd;
    }
    
    /**
     * Overwrites last_played_time and play_count of the row with this _id. The stored count
     * becomes the caller's value rather than an increment, and the number of updated rows is
     * discarded, so an unknown id changes nothing and reports nothing.
     */
    public void updatePlayStats(int musichistory_id, long last_play_time, int play_count){
    	
    	ContentValues cv = new ContentValues();
    	cv.put("last_played_time", last_play_time);
    	cv.put("play_count", play_count);
    	
    	String filter = "_id=" + musichistory_id;
    	
    	database.update("MusicHistory", cv, filter, null);
    
    }
    
    /**
     * Deletes the row with this _id and reports whether anything was removed; an id that does not
     * exist returns false.
     */
    public boolean deleteTrack(int id){

    	int cnt = -1;
    	cnt = database.delete("MusicHistory",
	                   		  "_id=" + id, 
	                   		  null);
    	
    	if (cnt > 0)
    		return true;
    	else 
    		return false;
    }
    
    /**
     * Returns the _id values of this device's rows beyond the newest query_flag, oldest first, or
     * null when the device has query_flag rows or fewer. For example, with 120 rows and query_flag
     * 100, offset is 20 and the array holds the 20 least recently played ids.
     */
    public int[] getOldestTrackIds(String blue_device_name, int query_flag){

	    int[] ret = null;
	    int offset = 0;
	    
	    try {

	    	// The count uses the same device filter as the cursor below, so the array is sized to
	    	// the rows that cursor walks.
	    	int total_tracks = (int) DatabaseUtils.queryNumEntries(database, "MusicHistory", "device_name=" + blue_device_name);
	    	
	    	offset = total_tracks - query_flag;
	    	
	    	if (offset > 0){
		    	ret = new int[offset];
		    	
		    	String[] columns = new String[] { "_id", 
	        			  						   "device_name",
	        			  						   "last_played_time"
	                	                        };
	    		
	    		Cursor c = database.query("MusicHistory", columns,
	    								  "device_name=" + blue_device_name
	    								  ,null, null, null, "last_played_time ASC");
	    		
	    		// The loop stops once offset ids are stored, so it never writes past the end of
	    		// the array even though the cursor holds every row of the device.
	    		if (c != null && c.moveToFirst()){
	    			
	    			int record_cnt = 0;
	    			
	    			c.moveToFirst();
	    	 		while (c.isAfterLast() == false){
	    	 			
	    	 			ret[record_cnt] 		= c.getInt(c.getColumnIndex("_id"));
    	   			
	    	 			if (record_cnt == (offset-1) )
	    	 				break;
	    				
	    				record_cnt++;
	    				c.moveToNext();
	    				
	    			}    	 		
	    		} 
	    		if (c != null)
	    			c.close();
	    	}		    	    	    	

	    } catch (Exception ex) {
	    	// Any exception is printed, and the method still returns ret: null if the failure came
	    	// before allocation, or partly filled with zeros if it came during the walk.
	    	ex.printStackTrace();
	        
	    }
	    
	    return ret;
    	
    }

    /**
     * Returns up to query_count of this device's most recently played rows for the source-mode
     * group chosen by db_flag (the same grouping as countTracksByDevice for 1 to 6). Each row
     * holds seven strings: 0 title, 1 artist, 2 track_id, 3 source_mode, 4 _id, 5 file_name, 6
     * extra_1. Returns null when db_flag is unlisted, no row matches or an exception occurs.
     */
    public String[][] queryTracks(String blue_device_name, int query_count, int db_flag) {
        // All query_count inner arrays are allocated up front, so when fewer rows match, the
        // trailing rows stay as arrays of nulls rather than null entries. A negative query_count
        // throws here, outside the try.
        String[][] ret = new String[query_count][7];
        
        Cursor c = null;
        
        try {

            int sd1_mode = MODES.SD_1.getValue();
            int sd2_mode = MODES.SD_2.getValue();
            int sd3_mode = MODES.SD_3.getValue();
            int sd4_mode = MODES.SD_4.getValue();
            int usb1_mode = MODES.USB_1.getValue();
            int usb2_mode = MODES.USB_2.getValue();
            int wifi_mode = MODES.WIFI_AUDIO_1.getValue();
            int radio_mode = MODES.RADIO.getValue();

        	 String[] columns = new String[] { "_id", 
        			  						   "title",
        			  						   "file_name",
        			  						   "artist",
        			  						   "album",
        			  						   "device_name",
        			  						   "source_mode",
        			  						   "track_id",
        			  						   "extra_1"
                	                        };
                                   	
        	 switch (db_flag) {
             case 1:
            	 Log.debug("SbxAppLogic.MusicHistoryDatabase", "case SDCARD_FLAG");
            	 	c = database.query("MusicHistory", columns,
    		    		 			   "device_name=" +blue_device_name+ " and (" +
    		    		 		       "source_mode=" +sd1_mode+ " or " +
    		    		 		       "source_mode=" +sd2_mode+ " or " +
    		    		 		       "source_mode=" +sd3_mode+ " or " +
    		    		 		       "source_mode=" +sd4_mode + ")" 
    		    		 			   
    		    		 			   ,null, null, null, "last_played_time DESC");
             		 			   
                 break;
             case 2:
            	 Log.debug("SbxAppLogic.MusicHistoryDatabase", "case USBHOST_FLAG");
            	 	c = database.query("MusicHistory", columns,
    		    		 			   "device_name=" +blue_device_name+ " and (" +
    		    		 		       "source_mode=" +usb1_mode+ " or " +
    		    		 		       "source_mode=" +usb2_mode+ ")"
    		    		 			    
    		    		 			   ,null, null, null, "last_played_time DESC");
    		            			   
		    		    break;
             case 3:
            	 Log.debug("SbxAppLogic.MusicHistoryDatabase", "case BOTH_FLAG");
            	 c = database.query("MusicHistory", columns,
		    		 			   "device_name=" +blue_device_name+ " and (" +
		    		 		       "source_mode=" +sd1_mode+ " or " +
		    		 		       "source_mode=" +sd2_mode+ " or " +
		    		 		       "source_mode=" +sd3_mode+ " or " +
		    		 		       "source_mode=" +sd4_mode+ " or " +
		    		 		       "source_mode=" +usb1_mode+ " or " +
		    		 		       "source_mode=" +usb2_mode+ ")"
		    		 			   
		    		 			   ,null, null, null, "last_played_time DESC");
             		 			   
                 break;
                 
             case 4:
            	 c = database.query("MusicHistory", columns,
     		    		 			   "device_name=" +blue_device_name+ " and " +
     		    		 		       "source_mode=" +wifi_mode
     		    		 			   
     		    		 			   ,null, null, null, "last_played_time DESC");
                            			   
         		    break;
         		    
             case 6:
            	
            	 c = database.query("MusicHistory", columns,
     		    		 			   "device_name=" +blue_device_name+ " and " +
     		    		 		       "source_mode=" +radio_mode
     		    		 		       
     		    		 			   ,null, null, null, "last_played_time DESC");
            	  
     		    break;
     		    
             case 5:
            	 c = database.query("MusicHistory", columns,
    		    		 		    "device_name=" +blue_device_name+ " and (" +
    		    		 		    "source_mode=" +radio_mode+ " or " +
    		    		 		    "source_mode=" +sd1_mode+ " or " +
    		    		 		    "source_mode=" +sd2_mode+ " or " +
    		    		 		    "source_mode=" +sd3_mode+ " or " +
    		    		 		    "source_mode=" +sd4_mode + ")"
    		    		 			      		    		 			   
    		    		 			   ,null, null, null, "last_played_time DESC");
            	  
     		    break;
             // An unlisted flag leaves the cursor null, which leads to the null return at the end.
             default:
            	 break;
             }  
        	
	    	 // moveToFirst returns false for an empty result, which also ends in the null return.
	    	 if (c != null && c.moveToFirst()){	    		 	    		 
	    		 	c.moveToFirst();
	    		 	int record_cnt = 0;
	    		 	while (c.isAfterLast() == false){
	    		 	
	    		 	// Columns are looked up by name, so the order of the columns array does not
	    		 	// affect which value lands in each slot.
	    		 	ret[record_cnt][0] 		= c.getString(c.getColumnIndex("title"));
	    	   		ret[record_cnt][1] 		= c.getString(c.getColumnIndex("artist"));
	    	   		
	    	   		ret[record_cnt][2] 		= String.valueOf(c.getInt(c.getColumnIndex("track_id")));

    	   			int inner_sourcemode = c.getInt(c.getColumnIndex("source_mode"));
    	   			
    	   			ret[record_cnt][4] = String.valueOf(c.getInt(c.getColumnIndex("_id")));
    	   			String file_name_static = c.getString(c.getColumnIndex("file_name"));
	 			   	ret[record_cnt][5] = file_name_static;
	 			   	
	 			  	String extra01_static = c.getString(c.getColumnIndex("extra_1"));
					ret[record_cnt][6] = extra01_static;
					
	    		    // Each branch writes back the same number it compared, so slot 3 holds the
	    		    // source_mode as text when it is one of the eight MODES values and stays null
	    		    // otherwise.
	    		    if (inner_sourcemode == MODES.SD_1.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.SD_1.getValue());
	    	   		else if (inner_sourcemode == MODES.SD_2.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.SD_2.getValue());
	    	   		else if (inner_sourcemode == MODES.SD_3.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.SD_3.getValue());
	    	   		else if (inner_sourcemode == MODES.SD_4.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.SD_4.getValue());
	    	   		else if (inner_sourcemode == MODES.USB_1.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.USB_1.getValue());
	    	   		else if (inner_sourcemode == MODES.USB_2.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.USB_2.getValue());
	    	   		else if (inner_sourcemode == MODES.WIFI_AUDIO_1.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.WIFI_AUDIO_1.getValue());
	    	   		else if (inner_sourcemode == MODES.RADIO.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.RADIO.getValue());
	    	   		
	    	   		// Stops after filling index query_count-1, which caps the result at
	    	   		// query_count rows.
	    	   		if (record_cnt == (query_count-1) )
	    	   			break;
	    			
	    			record_cnt++;
	    			c.moveToNext();
	    			
	    		}    	 		
	    		 	// Returning from inside try still runs finally, so the cursor is closed before
	    		 	// the caller receives the array.
	    		 	return ret;
	    	} 
	    	 
        } catch (Exception ex) {
			// An exception, such as an SQL error from the built selection, is printed and the
			// method falls through to return null.
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
	    
	    return null;
    }
    
    /**
     * Uses the same row format and limits as queryTracks, but the source modes come from a list
     * instead of a flag. Example: [SD_1, USB_1] gives the selection 'device_name=<name> and
     * (source_mode = <SD_1 value> or source_mode = <USB_1 value>)'. An empty list gives '... and
     * (0)', and the method returns null.
     */
    public String[][] queryTracksByModes(String blue_device_name, int query_count, ArrayList source_mode_arraylist) {
        String[][] ret = new String[query_count][7];
        
        Cursor c = null;

        
        try {

        	 String[] columns = new String[] { "_id", 
        			  						   "title",
        			  						   "file_name",
        			  						   "artist",
        			  						   "album",
        			  						   "device_name",
        			  						   "source_mode",
        			  						   "track_id",
        			  						   "extra_1"
                	                        };
            	// condition for source modes occurs here  
		    c = database.query("MusicHistory", columns,
					    		 			   "device_name=" +blue_device_name+ " and (" +
					    		 			   buildSourceModeCondition(3, blue_device_name, source_mode_arraylist)
					    		 			   
					    		 			   ,null, null, null, "last_played_time DESC");
					    		
        	// Same walk as queryTracks: rows are copied newest first until query_count are filled
        	// or the cursor runs out.
        	if (c != null && c.moveToFirst()){	    		 	    		 
			    	   		 	   		
			    	c.moveToFirst();
			    	int record_cnt = 0;
			    	while (c.isAfterLast() == false){
			    	 		    		 		
			    		ret[record_cnt][0] 		= c.getString(c.getColumnIndex("title"));
				    		ret[record_cnt][1] 		= c.getString(c.getColumnIndex("artist"));
					ret[record_cnt][2] 		= String.valueOf(c.getInt(c.getColumnIndex("track_id")));
	
				   			int inner_sourcemode = c.getInt(c.getColumnIndex("source_mode"));
				   			
				   			ret[record_cnt][4] = String.valueOf(c.getInt(c.getColumnIndex("_id")));
					String file_name_static = c.getString(c.getColumnIndex("file_name"));
				 	ret[record_cnt][5] = file_name_static;
			    		    		 				 	
				  	String extra01_static = c.getString(c.getColumnIndex("extra_1"));
						ret[record_cnt][6] = extra01_static;
						
				    if (inner_sourcemode == MODES.SD_1.getValue())
				   			ret[record_cnt][3] = String.valueOf(MODES.SD_1.getValue());
				   		else if (inner_sourcemode == MODES.SD_2.getValue())
				   			ret[record_cnt][3] = String.valueOf(MODES.SD_2.getValue());
				   		else if (inner_sourcemode == MODES.SD_3.getValue())
				   			ret[record_cnt][3] = String.valueOf(MODES.SD_3.getValue());
				   		else if (inner_sourcemode == MODES.SD_4.getValue())
				   			ret[record_cnt][3] = String.valueOf(MODES.SD_4.getValue());
				   		else if (inner_sourcemode == MODES.USB_1.getValue())
				   			ret[record_cnt][3] = String.valueOf(MODES.USB_1.getValue());
				   		else if (inner_sourcemode == MODES.USB_2.getValue())
				   			ret[record_cnt][3] = String.valueOf(MODES.USB_2.getValue());
				   		else if (inner_sourcemode == MODES.WIFI_AUDIO_1.getValue())
				   			ret[record_cnt][3] = String.valueOf(MODES.WIFI_AUDIO_1.getValue());
				   		else if (inner_sourcemode == MODES.RADIO.getValue())
				   			ret[record_cnt][3] = String.valueOf(MODES.RADIO.getValue());
				   			    		 			
				   		if (record_cnt == (query_count-1) )
				   			break;
			    			
				   		record_cnt++;
				   		c.moveToNext();
			}    	 		
			    	// finally closes the cursor after this return as well.
			    	return ret;
		} 
	    	 
        } catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
	    
	    return null;
    }
    
    /**
     * Works like queryTracks, but each row has an eighth string at index 7 holding mimetype. Only
     * db_flag 1 to 4 are handled, so 5, 6 and any other value return null.
     */
    public String[][] queryTracksByMimetype(String blue_device_name, int query_count, int db_flag) {
        // Eight slots per row make room for the mimetype in slot 7; unmatched trailing rows stay
        // as arrays of nulls.
        String[][] ret = new String[query_count][8];
        
        Cursor c = null;
        
        try {

            int sd1_mode = MODES.SD_1.getValue();
            int sd2_mode = MODES.SD_2.getValue();
            int sd3_mode = MODES.SD_3.getValue();
            int sd4_mode = MODES.SD_4.getValue();
            int usb1_mode = MODES.USB_1.getValue();
            int usb2_mode = MODES.USB_2.getValue();
            int wifi_mode = MODES.WIFI_AUDIO_1.getValue();

        	 String[] columns = new String[] { "_id", 
        			  						   "title",
        			  						   "file_name",
        			  						   "artist",
        			  						   "album",
        			  						   "device_name",
        			  						   "source_mode",
        			  						   "track_id",
        			  						   "extra_1",
        			  						   "mimetype"
                	                        };
                                   	
        	 switch (db_flag) {
             case 1:
            	 Log.debug("SbxAppLogic.MusicHistoryDatabase", "case SDCARD_FLAG");
            	 	c = database.query("MusicHistory", columns,
    		    		 			   "device_name=" +blue_device_name+ " and (" +
    		    		 		       "source_mode=" +sd1_mode+ " or " +
    		    		 		       "source_mode=" +sd2_mode+ " or " +
    		    		 		       "source_mode=" +sd3_mode+ " or " +
    		    		 		       "source_mode=" +sd4_mode + ")" 
    		    		 			   
    		    		 			   ,null, null, null, "last_played_time DESC");
             		 			   
                 break;
             case 2:
            	 Log.debug("SbxAppLogic.MusicHistoryDatabase", "case USBHOST_FLAG");
            	 	c = database.query("MusicHistory", columns,
    		    		 			   "device_name=" +blue_device_name+ " and (" +
    		    		 		       "source_mode=" +usb1_mode+ " or " +
    		    		 		       "source_mode=" +usb2_mode+ ")"
    		    		 			    
    		    		 			   ,null, null, null, "last_played_time DESC");
    		            			   
		    		    break;
             case 3:
            	 Log.debug("SbxAppLogic.MusicHistoryDatabase", "case BOTH_FLAG");
            	 c = database.query("MusicHistory", columns,
		    		 			   "device_name=" +blue_device_name+ " and (" +
		    		 		       "source_mode=" +sd1_mode+ " or " +
		    		 		       "source_mode=" +sd2_mode+ " or " +
		    		 		       "source_mode=" +sd3_mode+ " or " +
		    		 		       "source_mode=" +sd4_mode+ " or " +
		    		 		       "source_mode=" +usb1_mode+ " or " +
		    		 		       "source_mode=" +usb2_mode+ ")"
		    		 			   
		    		 			   ,null, null, null, "last_played_time DESC");
             		 			   
                 break;
                 
             case 4:
            	 c = database.query("MusicHistory", columns,
     		    		 			   "device_name=" +blue_device_name+ " and " +
     		    		 		       "source_mode=" +wifi_mode
     		    		 			   
     		    		 			   ,null, null, null, "last_played_time DESC");
                            			   
         		    break;
     		    
             default:
            	 break;
             }  
        	
	    	 if (c != null && c.moveToFirst()){	    		 	    		 
	    		 	c.moveToFirst();
	    		 	int record_cnt = 0;
	    		 	while (c.isAfterLast() == false){
	    		 	
	    		 	ret[record_cnt][0] 		= c.getString(c.getColumnIndex("title"));
	    	   		ret[record_cnt][1] 		= c.getString(c.getColumnIndex("artist"));
	    	   		ret[record_cnt][2] 		= String.valueOf(c.getInt(c.getColumnIndex("track_id")));

    	   			int inner_sourcemode = c.getInt(c.getColumnIndex("source_mode"));
    	   			    			
    	   			ret[record_cnt][4] = String.valueOf(c.getInt(c.getColumnIndex("_id")));
    	   			String file_name_static = c.getString(c.getColumnIndex("file_name"));
	 			   ret[record_cnt][5] = file_name_static;
					
	 			  	String extra01_static = c.getString(c.getColumnIndex("extra_1"));
				  	ret[record_cnt][6] = extra01_static;
				  	
	 			  	String mimetype_static = c.getString(c.getColumnIndex("mimetype"));
				  	ret[record_cnt][7] = mimetype_static;
				  	
	    		    // This mapping has no RADIO branch, so a RADIO source_mode would leave slot 3
	    		    // null; flags 1 to 4 never select RADIO rows.
	    		    if (inner_sourcemode == MODES.SD_1.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.SD_1.getValue());
	    	   		else if (inner_sourcemode == MODES.SD_2.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.SD_2.getValue());
	    	   		else if (inner_sourcemode == MODES.SD_3.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.SD_3.getValue());
	    	   		else if (inner_sourcemode == MODES.SD_4.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.SD_4.getValue());
	    	   		else if (inner_sourcemode == MODES.USB_1.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.USB_1.getValue());
	    	   		else if (inner_sourcemode == MODES.USB_2.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.USB_2.getValue());
	    	   		else if (inner_sourcemode == MODES.WIFI_AUDIO_1.getValue())
	    	   			ret[record_cnt][3] = String.valueOf(MODES.WIFI_AUDIO_1.getValue());
	    	   		
	    	   		if (record_cnt == (query_count-1) )
	    	   			break;
	    			
	    			record_cnt++;
	    			c.moveToNext();
	    			
	    		}    	 		
	    		 	// finally closes the cursor after this return too.
	    		 	return ret;
	    	} 
	    	 
        } catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
	    
	    return null;
    }

	/**
	 * Closes the helper and, with it, the database that open() obtained. The database field still
	 * holds the closed handle, so open() must run again before any further call.
	 */
	public void close() {
        dbHelper.close();
	}
	
	/**
	 * Owns the MusicHistoryDB file at schema version 1 and creates or rebuilds its single table.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, "MusicHistoryDB", null,
					1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is AUTOINCREMENT, so ids handed out by insertTrack are not reused after
			// deleteTrack removes rows. Columns declared LONG get NUMERIC affinity under SQLite's
			// type rules, which still stores whole-number timestamps as integers.
			db.execSQL("CREATE TABLE MusicHistory ( _id INTEGER PRIMARY KEY AUTOINCREMENT, device_name TEXT, friendly_bt_name TEXT, source_mode INTEGER, user_profile TEXT, track_id INTEGER, file_name TEXT, folder_name TEXT, playlist TEXT, mimetype TEXT, title TEXT, artist TEXT, album TEXT, genre TEXT, album_art LONG, elapse_time INTEGER, duration INTEGER, play_count INTEGER, last_played_time LONG, extra_1 TEXT, extra_2 TEXT, extra_3 TEXT, extra_4 TEXT, extra_5 TEXT )");
		}

		/**
		 * A version upgrade discards all stored history, because the table is dropped before
		 * onCreate builds it again empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// drop table & create fresh one during update
			db.execSQL("DROP TABLE IF EXISTS MusicHistory");
			onCreate(db);
			android.util.Log.w("Upgrade", "upgrade");
		}
	}


}
