package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads record 1 of a named record store fully into memory, then closes the store.
 */
public class RecordStoreStream extends DataInputStream
{
	private RecordStoreStream(RecordStore store, int i)
        throws RecordStoreException
    {
    	super(new ByteArrayInputStream(store.getRecord(i)));
        // The record bytes are already copied, so the store can be closed before reading.
        store.closeRecordStore();
    }

    public RecordStoreStream(String s)
        throws RecordStoreException
    {
        this(s, 1);
    }

    private RecordStoreStream(String s, int i)
        throws RecordStoreException
    {
        // The store is opened without creating it, so a missing store throws RecordStoreException.
        // The int argument is ignored.
        this(RecordStore.openRecordStore(s, false), 1);
    }
}
