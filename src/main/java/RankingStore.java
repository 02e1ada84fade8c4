/*
 * Keeps the five ranking rows as one record in the "rank" record store. The first getInstance call
 * builds the single shared store, links its table back to it and loads it. save writes every row
 * back. Each row is a UTF name followed by an int score, in table order, and load reads them back
 * in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the ranking table in its own record store, one record of five (name, score) rows.
 */
final class RankingStore {
    private static RankingStore instance = null;
    RankTable table = new RankTable();

    static RankingStore getInstance() {
        if (instance == null) {
            instance = new RankingStore();
            instance.table.store = instance;
            instance.load();
        }
        return instance;
    }

    /**
     * A missing or unreadable store leaves the empty table.
     */
    private void load() {
        try {
            // Passing true creates the store if it is missing, so a first run reads nothing and
            // keeps the "---" rows.
            RecordStore store = RecordStore.openRecordStore("rank", true);
            if (store.getNumRecords() > 0) {
                // Record ids start at 1, so this is the record that save's first addRecord
                // creates.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < table.names.length; i++) {
                    table.names[i] = in.readUTF();
                    table.scores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void save() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            for (int i = 0; i < table.names.length; i++) {
                out.writeUTF(table.names[i]);
                out.writeInt(table.scores[i]);
            }
            byte[] data = stream.toByteArray();
            RecordStore store = RecordStore.openRecordStore("rank", true);
            // Overwrites the record if one exists and adds it otherwise, so repeated saves keep a
            // single record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
