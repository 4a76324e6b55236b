/*
 * Holds one conversation's settings, contacts, messages and scheduled messages, and moves them to
 * and from object streams in one fixed field order. save writes the fields and then each message
 * through ObjectChatMessage.save. Three readers rebuild that order, using the stream version to
 * skip fields older streams lack and fill in defaults instead. The user-aware constructor may keep
 * only a one-message preview from an index file and leave isLoaded false; addMessage then calls
 * loadFull, which rereads the convo file under SIMPBackgroundService.datalock before the new
 * message is appended. needSave marks unsaved changes: addMessage sets it, and save and each
 * reader clear it.
 */
package net.obletra.app;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ObjectChat {

	/**
	 * Highest stream version the readers here understand; fields gated on versions 3 through 17
	 * are read only when the stream's version reaches them.
	 */
	public static int VERSION = 17;
	public int drafts = 0;
	public int serverMessageCount = 0;
	/**
	 * Maps messageID to its message in messages; addIntoMap fills it, so a repeated ID keeps only
	 * the latest message while messages keeps both, and scheduled messages are never entered.
	 */
	public HashMap<String,ObjectChatMessage> lookup = new HashMap();
	
	public String sib_app_id="";
	
    /**
     * True for a chat built with the no-argument constructor, set by addMessage, and cleared by
     * save and by each reader.
     */
    public boolean needSave = true;
    public long needSaveTime = 0;
    public boolean archived = false;
    public boolean left = false;
    /**
     * Unread count: addMessage raises it only for top-level messages (parent_id "0" or "") that
     * arrive with readSet 1.
     */
    public int newMessages = 0;
    /**
     * The constructors take the stored value, but loadFull replaces it with a recount of loaded
     * messages that have sticky set.
     */
    public int stickyMessages = 0;
    public boolean locked = false;
    public boolean business = false;
    public boolean retail = false;
    public long convo_type = 1;
    public String meta = "";
    public String subject = "";
    public String serverID = "0";    
    
    public String tile="";
    public int batt=-1;
    
    public boolean hasChart=false;
    
    public ArrayList<String> contacts = new ArrayList();
        
    public ArrayList<ObjectChatMessage> messages = new ArrayList();    
    /**
     * Stored after messages in the stream and kept out of lookup.
     */
    public ArrayList<ObjectChatMessage> scheduled = new ArrayList(); 
    public SIMPUser internalUser;
    
    /**
     * False while only a preview is in memory or while a load has failed; addMessage checks it to
     * decide whether loadFull must run first.
     */
    public boolean isLoaded=true;
    
	/**
	 * Date of the latest message whose meta lacks ">DIAG"; addMessage only ever moves it forward.
	 */
	public long last_time;
	
	public String tileBG = "";
	public int tilePos = -1;
	public int tileWarning = 0;
	
	public boolean is_sib = false;
	/**
	 * Also the value the readers fall back to for streams older than version 14.
	 */
	public String simp_owner = SIMPBackgroundService.mobile;
	
	public int readOnly = 0;
	public boolean x_readOnly=false;

    public ObjectChat() {
    }
    
    public void addIntoMap(ObjectChatMessage och) {
         lookup.put(och.messageID, och);
    }
    
    /**
     * Writes fields in exactly the order the three readers consume them, so a new field needs the
     * same read, behind a version check, added to each of them. The version int that loadFull
     * reads before these fields is not written here, so it must already be in the stream before
     * this call. All three counts come before any entries, which matches the readers, since they
     * take every count before reading contacts.
     */
    public void save(ObjectOutputStream out) throws Exception {
            long t = System.currentTimeMillis();
    	
			// Cleared before anything is written, so if a write below throws, needSave stays
			// false.
			needSave =false;
			
            out.writeUTF(sib_app_id);
            
            out.writeBoolean(hasChart);
            out.writeInt(readOnly);
            
            out.writeBoolean(is_sib);
            out.writeUTF(simp_owner);
            out.writeBoolean(x_readOnly);
            
            out.writeUTF(tileBG);
            out.writeInt(tilePos);
            out.writeInt(tileWarning);
            
            out.writeUTF(tile);
            out.writeInt(batt);
            
            out.writeBoolean(archived);
            out.writeBoolean(left);
            out.writeBoolean(business);    
            out.writeBoolean(retail);    
            out.writeUTF(meta);    
            out.writeLong(convo_type);    
            out.writeBoolean(locked);    
            out.writeInt(newMessages);
            out.writeInt(stickyMessages);
            out.writeInt(serverMessageCount);
            out.writeUTF(serverID);    
            out.writeUTF(subject);    
            out.writeLong(last_time);

            // All three counts are written before any list entries, because the readers need
            // scheduledCount even after they have skipped the messages.
            int size1 = contacts.size();
            int size2 = messages.size();
            int size3 = scheduled.size();
            out.writeInt(size1);
            out.writeInt(size2);
            out.writeInt(size3);
           
            for (int i = 0; i < size1; i++) {
                out.writeUTF(contacts.get(i));
            }
            
            // Each message writes its own fields in the layout that ObjectChatMessage(in, version)
            // reads back.
            for (int i = 0; i < size2; i++) {
                    messages.get(i).save(out);
            }
            for (int i = 0; i < size3; i++) {
                    scheduled.get(i).save(out);
            }
            
            Log.e("SIMPLOAD","SAVED object convo full in "+(System.currentTimeMillis()-t)+"ms");
    }
    
    /**
     * Replaces this chat's contents with what is stored in the convo file for the current
     * serverID, holding SIMPBackgroundService.datalock for the whole read. isLoaded is false
     * during the read and turns true only after the last scheduled message has been read, so any
     * failure leaves it false and addMessage can tell that the history did not load.
     */
    public void loadFull(SIMPUser user) {
    	long t = System.currentTimeMillis();
    	
    	isLoaded = false;
    	
            SIMPBackgroundService.datalock.lock();
            File fi=null;
            FileInputStream fileIn=null;

            
			try{
                
                // The .x2 file is preferred and .tmp is used only when .x2 is missing; if neither
                // exists, FileInputStream throws and the catch below leaves the chat unloaded.
                fi = new File(SIMPBackgroundService.main_path + user.ttid + "/convo_" + serverID + ".x2");
                if(!fi.exists()){
                	 fi = new File(SIMPBackgroundService.main_path + user.ttid + "/convo_" + serverID + ".tmp");
                }

                fileIn = new FileInputStream(fi);
                ObjectInputStream in = new ObjectInputStream(fileIn);

                // Unlike the constructors, this reader takes the version from the file itself.
                int version = in.readInt();
                
                // Old contents are cleared before any field is read, so a read that fails part way
                // leaves the chat emptied or partly refilled rather than as it was.
                this.messages.clear();
                this.scheduled.clear();
                this.contacts.clear();
                this.lookup.clear();
                meta = "";
                convo_type = 1;
                
                this.needSave =false;
                
                contacts = new ArrayList();
                messages = new ArrayList();    
                scheduled = new ArrayList();
                
                // Each gate mirrors save's order: a field added in version N is read only from
                // streams of version N or later, and older streams get the same defaults the field
                // declarations use.
                if(version >= 17) this.sib_app_id = in.readUTF();
				else this.sib_app_id="";

                if(version >= 16) this.hasChart = in.readBoolean();
				else this.hasChart = false;
                
                 if(version >= 15)this.readOnly = in.readInt();
				else readOnly = 0;
                
                if(version >= 14){
                	this.is_sib = in.readBoolean();
                	this.simp_owner = in.readUTF();
                	x_readOnly = in.readBoolean();
                }else{
                	this.is_sib = false;
                	this.simp_owner = SIMPBackgroundService.mobile;
                	x_readOnly = false;
                }
                
                if(version >= 13){
                	this.tileBG = in.readUTF();
                	this.tilePos = in.readInt();
                	this.tileWarning = in.readInt();
                }else{
                	this.tileBG = "";
                	this.tilePos = -1;
                	this.tileWarning = 0;
                }
                
                
                if(version >= 12){
                	this.tile = in.readUTF();
                	this.batt = in.readInt();
                }else{
                	this.tile = "";
                	this.batt = -1;
                }
                
                this.archived = in.readBoolean();
                this.left = in.readBoolean();
                this.business = in.readBoolean();
                if(version >= 5)retail = in.readBoolean();else retail = false;
                // For versions below 6, meta and convo_type keep the values reset above.
                if(version >= 6)meta = in.readUTF();            
                if(version >= 6)convo_type = in.readLong();            
                
                locked = in.readBoolean();
                newMessages = in.readInt();
                // Whatever is read here is replaced after the loop by the recount of sticky
                // messages.
                if(version>=8)stickyMessages = in.readInt();
                serverMessageCount = in.readInt();
                
                Log.e("SMC","LOADED "+serverMessageCount);
                
                serverID = in.readUTF();
                subject = in.readUTF();
				last_time = in.readLong();
                
                int contactCount = in.readInt();        
                int beeCount = in.readInt();      
                int scheduledCount = 0;
                // Streams before version 3 carry no scheduled count and no scheduled messages.
                if(version>=3)scheduledCount = in.readInt();        
                
                for(int a=0;a<contactCount;a++){
                	contacts.add(in.readUTF());     
                }

                this.messages.ensureCapacity(beeCount);
                int unread_sticky=0;
                
				// Each message reads its own fields using the chat's version, and sticky ones are
				// counted for stickyMessages.
				for(int a=0;a<beeCount;a++){
					ObjectChatMessage och = new ObjectChatMessage(in, version);
					if (!och.haveRead
							&& !och.Sender.equals(user.number)) {

					}

					if (och.sticky)
						unread_sticky++;
					
					messages.add(och);
					addIntoMap(och);
				}
				
                if (scheduledCount > 0) {
                    for (int a = 0; a < scheduledCount; a++) {
                         scheduled.add(new ObjectChatMessage(in, version));
                    }
                }   
                
                // Counts every loaded message with sticky set, whether it has been read or not.
                this.stickyMessages = unread_sticky;
                
                in.close();
			
                isLoaded =true;
			} catch (Exception e) {
				try{ if(fileIn!=null)fileIn.close(); }catch(Exception e2){}
            }
			

            SIMPBackgroundService.datalock.unlock();
            
            Log.e("SIMPLOAD","Loaded convo full in "+(System.currentTimeMillis()-t)+"ms");

    }
    
    /**
     * Reads one chat from a stream whose version the caller has already read, keeping every
     * message and ending with isLoaded true. Unlike the other two readers, it reads retail, meta,
     * convo_type and stickyMessages with no version check, so it lines up only with streams of
     * version 8 or later.
     */
    public ObjectChat(ObjectInputStream in,int version) throws Exception {
        long t = System.currentTimeMillis();
    	
        needSave = false;
        isLoaded = false;
        
        tileBG="";
        tilePos=-1;
        tileWarning=0;
        
        contacts = new ArrayList();
        
        messages = new ArrayList();    
        scheduled = new ArrayList();   
        
        lookup.clear();
        
        if(version >= 17) this.sib_app_id = in.readUTF();
		else this.sib_app_id="";

        if(version >= 16) this.hasChart = in.readBoolean();
		else this.hasChart = false;
        
         if(version >= 15)this.readOnly = in.readInt();
		else readOnly = 0;
        
        if(version >= 14){
        	this.is_sib = in.readBoolean();
        	this.simp_owner = in.readUTF();
        	x_readOnly = in.readBoolean();
        }else{
        	this.is_sib = false;
        	this.simp_owner = SIMPBackgroundService.mobile;
        	x_readOnly = false;
        }
        
        if(version >= 13){
        	this.tileBG = in.readUTF();
        	this.tilePos = in.readInt();
        	this.tileWarning = in.readInt();
        }else{
        	this.tileBG = "";
        	this.tilePos = -1;
        	this.tileWarning = 0;
        }
        
        if(version >= 12){
        	this.tile = in.readUTF();
        	this.batt = in.readInt();
        }else{
        	this.tile = "";
        	this.batt = -1;
        }
        
        
        this.archived = in.readBoolean();
        this.left = in.readBoolean();
        this.business = in.readBoolean();
        retail = in.readBoolean();
        meta = in.readUTF();
        convo_type = in.readLong();
        
        
        locked = in.readBoolean();
        newMessages = in.readInt();
        stickyMessages = in.readInt();
        serverMessageCount = in.readInt();
        
        
        Log.e("SMC","LOADED "+serverMessageCount);
        
       
        serverID = in.readUTF();
        subject = in.readUTF();
        last_time = in.readLong();
        
        int contactCount = in.readInt();        
        int beeCount = in.readInt();      
        int scheduledCount = 0;
        if(version>=3)scheduledCount = in.readInt();        
        
        for(int a=0;a<contactCount;a++){
        	contacts.add(in.readUTF());     
        }
        
        // Messages go into both messages and lookup; scheduled ones that follow go only into
        // scheduled.
        for(int a=0;a<beeCount;a++){    
        	ObjectChatMessage och = new ObjectChatMessage(in, version);
			messages.add(och);
            addIntoMap(och);
        }
        if (scheduledCount > 0) {
            for (int a = 0; a < scheduledCount; a++) {
                 scheduled.add(new ObjectChatMessage(in, version));
            }
        }
            
		isLoaded = true;
                
        Log.e("SIMPLOAD","Loaded convo in "+(System.currentTimeMillis()-t)+"ms");

    }
    
    /**
     * Reads one chat from a stream whose version the caller has already read, possibly keeping
     * only a preview. When fullLoad is false and an index file exists, the messages in the stream
     * are read and dropped and the index's message stands in for them, leaving isLoaded false so
     * that addMessage later calls loadFull. The drafts count is read from a separate drafts file
     * when there is one.
     */
    public ObjectChat(SIMPUser user,ObjectInputStream in,int version,boolean fullLoad) throws Exception {
        long t = System.currentTimeMillis();
    	
        isLoaded = false;
        needSave = false;
        lookup.clear();
        contacts = new ArrayList();
        messages = new ArrayList();    
        scheduled = new ArrayList();   
        
        if(version >= 17) this.sib_app_id = in.readUTF();
		else this.sib_app_id="";

        if(version >= 16) this.hasChart = in.readBoolean();
		else this.hasChart = false;
        
        if(version >= 15)this.readOnly = in.readInt();
		else readOnly = 0;
        
        if(version >= 14){
        	this.is_sib = in.readBoolean();
        	this.simp_owner = in.readUTF();
        	x_readOnly = in.readBoolean();
        }else{
        	this.is_sib = false;
        	this.simp_owner = SIMPBackgroundService.mobile;
        	x_readOnly = false;
        }
        
        if(version >= 13){
        	this.tileBG = in.readUTF();
        	this.tilePos = in.readInt();
        	this.tileWarning = in.readInt();
        	if(tilePos > 0) Log.e("LOADED POSITION","LOADED "+tilePos);
        }else{
        	this.tileBG = "";
        	this.tilePos = -1;
        	this.tileWarning = 0;
        }
        
        if(version >= 12){
        	this.tile = in.readUTF();
        	this.batt = in.readInt();
        	
        }else{
        	this.tile = "";
        	this.batt = -1;
        }
        
        this.archived = in.readBoolean();
        this.left = in.readBoolean();
        this.business = in.readBoolean();
        if(version >= 5)retail = in.readBoolean();else retail = false;
        if(version >= 6)meta = in.readUTF();
        if(version >= 6)convo_type = in.readLong();

        locked = in.readBoolean();
        newMessages = in.readInt();
        if(version>=8)stickyMessages = in.readInt();
        serverMessageCount = in.readInt();
        
        
        Log.e("SMC","LOADED "+serverMessageCount);
        
        serverID = in.readUTF();
        subject = in.readUTF();
        last_time = in.readLong();
        
        
        int contactCount = in.readInt();        
        int beeCount = in.readInt();      
        int scheduledCount = 0;
        if(version>=3)scheduledCount = in.readInt();        
        
        // Decides whether the stream's messages are kept; it turns false only when an index file
        // is used.
        boolean full = true;
        // Chats whose serverID starts with "-", and chats with scheduled messages, always load
        // fully, so the preview path never applies to them.
        if(serverID.startsWith("-"))fullLoad = true;
        if(scheduledCount > 0)fullLoad = true;
        
        for(int a=0;a<contactCount;a++){
        	contacts.add(in.readUTF());     
        }
        
        if(!fullLoad){
        	isLoaded = false;
        	// The .x2 index is preferred with .tmp as the fallback; when neither exists, full
        	// stays true and every message is kept from the stream.
        	File fi = new File(SIMPBackgroundService.main_path + user.ttid + "/convo_" + serverID + "_index.x2");
        	 if(!fi.exists()){
        	 	fi = new File(SIMPBackgroundService.main_path + user.ttid + "/convo_" + serverID + "_index.tmp");
        	 }
        		
        	 // with an index file only its preview message is kept in memory
        	 if(fi.exists()){
        		 
        		 FileInputStream fi2 = new FileInputStream(fi);
        		 try{
               	 
                 ObjectInputStream oi = new ObjectInputStream(fi2);

                 // Index files before version 8 hold a single message with no count; from version
                 // 8 the count is stored, and any count other than 1 adds no preview at all, so a
                 // count of 0 leaves messages empty.
                 int indexVersion = oi.readInt();
                 int indexCount = (indexVersion>=8)?oi.readInt():1;   
                 
                 if(indexCount == 1){
                    ObjectChatMessage och = new ObjectChatMessage(oi, indexVersion);
                    messages.add(och);
                    addIntoMap(och);
                 }
 
                 oi.close();
        		 }finally{
        			 fi2.close();
        		 }
                 // Set even when the index held no message, so messages can be empty while
                 // beeCount is above zero.
                 full = false;
        	 }
        }
        
        if(full)messages.ensureCapacity(beeCount);
        
        if(full){
        	for(int a=0;a<beeCount;a++){    
        		ObjectChatMessage och = new ObjectChatMessage(in, version);
				messages.add(och);
                addIntoMap(och);
            }
        
        }else{
        	// The messages must still be read to move the stream past them; otherwise the
        	// scheduled messages below would be read from the wrong position.
        	if(beeCount > 0){
            	// consume the stored messages without keeping them
            	for(int a=0;a<beeCount;a++){    
                	new ObjectChatMessage(in, version);
                }
            }
        }
        
	
        if (scheduledCount > 0) {
            for (int a = 0; a < scheduledCount; a++) {
                 scheduled.add(new ObjectChatMessage(in, version));
            }
        }   
        
		isLoaded = full;
        
		// When this file exists, its first int is skipped and its second becomes drafts; a missing
		// file leaves drafts at 0, and read errors propagate out of the constructor.
		File fi = new File(SIMPBackgroundService.main_path + user.ttid + "/drafts_" + serverID);
		if(fi.exists()){
			FileInputStream fileIn = new FileInputStream(fi);
	        ObjectInputStream in2 = new ObjectInputStream(fileIn);

			in2.readInt();
			drafts = in2.readInt();

			in2.close();
		}
		
        Log.e("SIMPLOAD","Loaded object convo full "+full+" in "+(System.currentTimeMillis()-t)+"ms");

    }
    
    /**
     * Shorthand for the full overload with no attached file (withFile false, attachFile 0). If
     * this load fails, the overload calls loadFull once more before deciding whether to refuse the
     * message.
     */
    public ObjectChatMessage addMessage(SIMPUser user,String Sender, String Message, int readSet,String messageID,long expiryTime,long date,String parent_id,String password,int pass_max_attempts,String meta) throws Exception {
    	if(isLoaded == false)loadFull(user);
    	return(addMessage(user,Sender, Message, readSet,false,0,messageID,expiryTime,date,parent_id,password,pass_max_attempts,meta));
    }
    /**
     * Appends a message. If only a preview is in memory, the full history is loaded first so
     * messages and lookup stay complete; a history on file that does not load refuses the message
     * with an IOException, so no save replaces it. Sender, password, parent_id and meta must be non-null
     * because equals() or contains() is called on each. Any new message clears archived and left.
     */
    public ObjectChatMessage addMessage(SIMPUser user,String Sender, String Message, int readSet,boolean withFile,long attachFile,String messageID,long expiryTime,long date,String parent_id,String password,int pass_max_attempts,String meta) throws Exception {     
    	
    	if(isLoaded == false)loadFull(user);
    	// With no convo file on disk there is no history to lose, so an unloaded chat still takes
    	// the message.
    	if(isLoaded == false && (new File(SIMPBackgroundService.main_path + user.ttid + "/convo_" + serverID + ".x2").exists()
    			|| new File(SIMPBackgroundService.main_path + user.ttid + "/convo_" + serverID + ".tmp").exists()))
    		throw new IOException("convo_" + serverID + " did not load");
    	
    	  needSave = true;
            archived = false;
            left = false;

            ObjectChatMessage och = new ObjectChatMessage();
            och.Message = Message;
            och.Sender = Sender;
            // A date of 0 means the current time.
            if(date==0) date = new Date().getTime();
            och.date = date;
            och.isfile = withFile;
            och.fileid = attachFile;
            och.messageID = messageID;
            och.expiryTime = expiryTime;
            och.parent_id = parent_id;
            och.meta = meta;
            
            {
            	och.pass_password=password;
            	och.pass_attempts=0;
            	och.pass_max_attempts=pass_max_attempts;
            	och.pass_unlocked=false;
            	// A message starts unlocked when it has no attempt limit (0) or no password ("");
            	// otherwise pass_unlocked starts false with zero attempts.
            	if(pass_max_attempts == 0)och.pass_unlocked = true;
            	if(password.equals(""))och.pass_unlocked=true;
            }
           
     
            
            // Own messages count as read, and forcing readSet to 0 keeps them out of newMessages
            // below.
            if(Sender.equals(user.number)){
                    och.haveRead = true;
                    readSet = 0;
            }
            
            // Messages dated before this fixed cutoff are likewise treated as read and not
            // counted.
            if(date < 1428274235884L){
                    och.haveRead = true;
                    readSet = 0;
            }
            messages.add(och);
            addIntoMap(och);
            
            
            if(readSet==1)Log.e("NEW REASON","FOR THIS MESSAGE AND META "+Message+" AND "+meta);
            
            // For example, readSet 1 with parent_id "0" raises newMessages from 2 to 3, while the
            // same message with parent_id "abc" leaves it at 2.
            if(readSet == 1){
                	
            	if(parent_id.equals("0")||parent_id.equals(""))
                newMessages++;
            }
            
            // With last_time 5000, a message dated 4000 leaves it unchanged, and one dated 6000
            // sets it to 6000 unless its meta contains ">DIAG".
            if(last_time < date){
            if(meta.contains(">DIAG")==false)last_time = date;
            }
            
            return(och);
    }
    
}
