/*
 * Opens an existing record store by name, loads its record 1 into memory, closes the store, and
 * serves those bytes as a DataInputStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreStream extends DataInputStream
{
	private RecordStoreStream(RecordStore store, int recordId)
        throws RecordStoreException
    {
    	super(new ByteArrayInputStream(store.getRecord(recordId)));
        store.closeRecordStore();
    }

    public RecordStoreStream(String name)
        throws RecordStoreException
    {
        this(name, 1);
    }

    private RecordStoreStream(String name, int unused)
        throws RecordStoreException
    {
        // The false argument means a missing store is not created.
        this(RecordStore.openRecordStore(name, false), 1);
    }
}
