/*
 * Carries one transfer session between components as a Parcelable: the peer MAC string, a MIME
 * type, a total byte size and an ordered list of per-file entries. Each entry is a nested
 * SFileInfo holding a path, a name and a length. Both classes write their fields in a fixed order,
 * and their private Parcel constructors must read them back in that same order. addFileInfo keeps
 * the total in step with the list, while setTotalSize overwrites it without looking at the list.
 */
package com.sec.android.directshare.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SessionInfo implements Parcelable {
    
    private String mMacAddr = null;
    private String mMimeType = null;
    /**
     * Not recomputed from mList; it holds whatever addFileInfo accumulated or setTotalSize last
     * set.
     */
    private long mTotalSize = 0;
    /**
     * Created up front so the Parcel constructor can fill it in place with readTypedList.
     */
    private ArrayList<SFileInfo> mList = new ArrayList<SFileInfo>();

    public SessionInfo() {
    }
    
    /**
     * The order must mirror writeToParcel: MAC, MIME type, total, then the list.
     */
    private SessionInfo(Parcel in) {
        mMacAddr = in.readString();
        mMimeType = in.readString();
        mTotalSize = in.readLong();
        in.readTypedList(mList, SFileInfo.CREATOR);
    }
    
    /**
     * Linear scan using exact string equality on each stored path; an empty list returns false.
     */
    public boolean exist(String filePath) {
        boolean ret = false;
        for(int i=0;i<mList.size();i++) {
            SFileInfo sFile = mList.get(i);
            if(sFile.getFilePath().equals(filePath) == true) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeString(mMacAddr);
        out.writeString(mMimeType);
        out.writeLong(mTotalSize);
        // Each entry is written through SFileInfo.writeToParcel and read back with
        // SFileInfo.CREATOR.
        out.writeTypedList(mList);
    }

    public static final Parcelable.Creator<SessionInfo> CREATOR =
            new Parcelable.Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };

    public void setMacAddr(String mac) {
        mMacAddr = mac;
    }
    public String getMacAddr() {
        return mMacAddr;
    }
    
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }
    public String getMimeType() {
        return mMimeType;
    }
    
    public void addFileInfo(SessionInfo.SFileInfo f) {
        mList.add(f);
        // Lengths are added as stored, so an entry of -1 reduces the total.
        mTotalSize += f.getFilelen();
    }
    
    public SessionInfo.SFileInfo getFileInfo(int index) {
        return mList.get(index);
    }
    
    public int getFileCount() {
        return mList.size();
    }
    
    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }
    
    public long getTotalSize() {
        return mTotalSize;
    }

    public static class SFileInfo implements Parcelable {
        /** a full path name of file which is shared  */
        private String filePath;

        /** shared file length */
        private long filelen;

        /** shared file name */
        private String fileName;

        public SFileInfo() {
        }
        
        /**
         * Reads path, name, then length, which is the order writeToParcel uses, not the order the
         * fields are declared in.
         */
        private SFileInfo(Parcel in) {
            filePath = in.readString();
            fileName = in.readString();
            filelen = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flag) {
            out.writeString(filePath);
            out.writeString(fileName);
            out.writeLong(filelen);
        }

        public static final Parcelable.Creator<SFileInfo> CREATOR =
                new Parcelable.Creator<SFileInfo>() {
            @Override
            public SFileInfo createFromParcel(Parcel in) {
                return new SFileInfo(in);
            }

            @Override
            public SFileInfo[] newArray(int size) {
                return new SFileInfo[size];
            }
        };

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
        public String getFilePath() {
            return filePath;
        }

        public void setFilelen(long filelen) {
            this.filelen = filelen;
        }
        public long getFilelen() {
            return filelen;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public String getFileName() {
            return fileName;
        }

    }


}
