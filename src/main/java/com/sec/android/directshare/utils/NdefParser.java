/*
 * Reads the NDEF messages carried by an NFC intent and treats the first record of the first
 * message as text. getPopupMode returns that text as is. getSessionInfo parses it as JSON into a
 * SessionInfo with one file entry per element of "list". When the intent has no NDEF extra, a
 * single empty record stands in, so parsing fails and the result keeps its defaults.
 */
package com.sec.android.directshare.utils;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NdefParser {

    public static boolean isNdef(Intent i) {
        // A null action yields false, since equals is called on the constant.
        return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(i.getAction()) ? true : false;
    }
    
    public static String getPopupMode(Intent i) {
        NdefMessage[] msgs = getNdefMessages(i);
        return getPayload(msgs);
    }
    
    public static SessionInfo getSessionInfo(Intent i) {
        NdefMessage[] msgs = getNdefMessages(i);
        String json = getPayload(msgs);
        SessionInfo retInfo = new SessionInfo();
        long totalSize = 0;
        try {
            // A JSONException from any step is only logged; fields set before it stay in the
            // returned object.
            JSONObject obj = new JSONObject(json);
            retInfo.setMacAddr(obj.optString("mac", null));
            retInfo.setMimeType(obj.optString("mimeType"));

            JSONArray _list = obj.optJSONArray("list");
            if(_list != null && _list.length() != 0) {
                for(int j=0;j<_list.length();j++) {
                    obj = _list.getJSONObject(j);
                    SessionInfo.SFileInfo _f = new SessionInfo.SFileInfo();
                    _f.setFileName(obj.optString("fileName"));
                    // A missing fileLen becomes -1 and lowers the total.
                    _f.setFilelen(obj.optLong("fileLen", -1));
                    totalSize += _f.getFilelen();
                    _f.setFilePath(obj.optString("filepath"));
                    retInfo.addFileInfo(_f);
                }
            }
            // addFileInfo already summed the same lengths, so this set replaces rather than
            // doubles the total: files of 10 and 20 bytes give 30, not 60.
            retInfo.setTotalSize(totalSize);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        
        return retInfo;
    }
    
    
    private static NdefMessage[] getNdefMessages(Intent i) {
        Parcelable[] rawMsgs = i.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefMessage[] msgs;
 
        if (rawMsgs != null) {
            msgs = new NdefMessage[rawMsgs.length];
            for (int j = 0; j < rawMsgs.length; j++) {
                msgs[j] = (NdefMessage) rawMsgs[j];
            }
        } else {
            // No NDEF extra: fall back to a single empty record
            byte[] empty = new byte[0];
            NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
            NdefMessage msg = new NdefMessage(new NdefRecord[] {record});
            msgs = new NdefMessage[] {msg};
        }
        return msgs;
    }
    
    private static String getPayload(NdefMessage[] msgs) {
        String s = "";
        if (msgs != null) {
            NdefRecord r = msgs[0].getRecords()[0];
            // Decoded with the platform default charset; later records and messages are ignored.
            s = new String(r.getPayload());
        }
        return s;
    }
    
}
