/*
 * Wraps RMS calls so that none throws: failures give null, -1, an empty string or 0, or are
 * ignored. ReaderCanvas keeps its three settings as records 1, 2 and 3.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil
{
	public static RecordStore openStore(String _name)
	{
		try {
			// true creates the store if it does not exist.
			return RecordStore.openRecordStore(_name, true);
		} catch (Exception ex) {
			return null;
		}
	}

	public static void closeStore(RecordStore _recordStore)
	{
		try {
			_recordStore.closeRecordStore();
		} catch (Exception ex) { };
	}

	public static int addRecord(RecordStore _recordStore, String str)
	{
		try {
			// RMS gives the first added record ID 1, so three adds to an empty store yield the IDs
			// 1..3 read back later.
			return _recordStore.addRecord(str.getBytes(), 0, str.getBytes().length);
		} catch (Exception ex) {
			return -1;
		}
	}

	public static void setRecord(RecordStore _recordStore, String str, int recordID)
	{
		try {
			_recordStore.setRecord(recordID, str.getBytes(), 0, str.getBytes().length);
		} catch (Exception ex) { };
	}

	public static String getRecord(RecordStore _recordStore, int _rid)
	{
		String str;

		try {
			byte[] b = _recordStore.getRecord(_rid);
			if (b != null)
				str = new String(b);
			else
				str = "";
		} catch (Exception ex) {
			str = "";
		}

		return str;
	}

	public static int getRecordCount(RecordStore _recordStore)
	{
		try {
			return _recordStore.getNumRecords();
		} catch (Exception ex) {
			return 0;
		}
	}
}
