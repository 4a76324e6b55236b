/*
 * Record of one app entry, with its title, author, section, linked conversation, install and
 * delete flags, contact limits and social or work placement, written to and read back from an
 * object stream. save writes the fields in a fixed order and the stream constructor reads them in
 * the same order, so the two must change together or every later field is misread.
 */
package net.obletra.app;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectApp {
    String title = "";
    String author = "";
    String id = "";
    String description = "";
    int inSection = 0;
    boolean inSocial;
    boolean inWork;
    String convoID = "";
    boolean installed = false;
    boolean deleted = false;
    int minContacts = 0;
    int maxContacts = 0;

    public ObjectApp() {

    }

    public ObjectApp(
            String id,
            String title,
            String author,
            String description,
            int inSection,
            String convoID,
            boolean installed,
            boolean deleted,
            int minContacts,
            int maxContacts,
            boolean inSocial,
            boolean inWork
    ) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.description = description;
        this.inSection = inSection;
        this.convoID = convoID;
        this.installed = installed;
        this.deleted = deleted;
        this.minContacts = minContacts;
        this.maxContacts = maxContacts;
        this.inSocial = inSocial;
        this.inWork = inWork;
    }

    /**
     * Reads the first ten fields in save's order. The last two booleans are read in their own try,
     * so a record that lacks them still loads, with inSocial true and inWork false.
     */
    public ObjectApp(SIMPUser simpUser, ObjectInputStream inStream, int RecordVersion) throws Exception {
        id = inStream.readUTF();
        title = inStream.readUTF();
        author = inStream.readUTF();
        description = inStream.readUTF();
        inSection = inStream.readInt();
        convoID = inStream.readUTF();
        installed = inStream.readBoolean();
        deleted = inStream.readBoolean();
        minContacts = inStream.readInt();
        maxContacts = inStream.readInt();
        try {
            inSocial = inStream.readBoolean();
            inWork = inStream.readBoolean();
        } catch (Exception e) {
            inSocial = true;
            inWork = false;
        }
    }

    public void save(ObjectOutputStream outStream) throws Exception {
        outStream.writeUTF(id);
        outStream.writeUTF(title);
        outStream.writeUTF(author);
        outStream.writeUTF(description);
        outStream.writeInt(inSection);
        outStream.writeUTF(convoID);
        outStream.writeBoolean(installed);
        outStream.writeBoolean(deleted);
        outStream.writeInt(minContacts);
        outStream.writeInt(maxContacts);
        // These two come last so that the reader's fallback applies only to them and leaves every
        // earlier field intact.
        outStream.writeBoolean(inSocial);
        outStream.writeBoolean(inWork);
    }

}
