/*
 * Writes one byte array to a record store on a thread started by GameMIDlet.writeRecord, creating
 * the store if needed and clearing GameCanvas.showSaving on success.
 */
import javax.microedition.rms.RecordStore;

class RecordWriter implements Runnable {
   private final String recordName;
   private final int recordId;
   private final byte[] data;

   RecordWriter(String recordName, int recordId, byte[] data) {
      this.recordName = recordName;
      this.recordId = recordId;
      this.data = data;
   }

   public final void run() {
      RecordStore records = null;
      try {
         records = RecordStore.openRecordStore(this.recordName, true);
         // An empty store gets a new record; otherwise recordId is overwritten in place.
         if(records.getNumRecords() > 0)         records.setRecord(this.recordId, this.data, 0, this.data.length);
         else         records.addRecord(this.data, 0, this.data.length);
         records.closeRecordStore();
         GameCanvas.showSaving=false;
      } catch (Exception e) {
         // The store is closed on the error path too.
         try { records.closeRecordStore(); } catch (Exception eo) {}
      }

   }
}
