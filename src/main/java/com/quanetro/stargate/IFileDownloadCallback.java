/*
 * Carries attachment download progress between processes over Android Binder. A caller holds an
 * IFileDownloadCallback; when the receiver lives in another process, that object is a Proxy. The
 * Proxy packs each call's arguments into a Parcel and sends them under that method's transaction
 * code. On the receiving side, Stub.onTransact reads the arguments back in the same order and
 * calls the receiver's own implementation. SetAttachmentInfo and DataRecieved send back an int
 * answer, while SyncFinished sends back only the exception marker. Every call passes flags 0, so
 * each one blocks its caller until the receiver has returned.
 */
package com.quanetro.stargate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface provides attachment download progress from sync engine via IPC
 * 
 */
public interface IFileDownloadCallback extends IInterface 
{
	/**
	 * SetAttachmentInfo and DataRecieved wait for the receiver's answer: a non-zero value aborts
	 * the download.
	 */
	public int SetAttachmentInfo(int syncSessionId, int localMessageId, int localAttachmentId, int totalSize, String contentType) 
		throws RemoteException;
	/**
	 * dataPos and numBytes cross as plain ints with no check on either side, so the receiver gets
	 * exactly the values the sender wrote.
	 */
	public int DataRecieved(int syncSessionId, int localMessageId, int localAttachmentId, int dataPos, int numBytes) 
		throws RemoteException;
	/**
	 * errDescription may be null, because Parcel.writeString and readString carry a null string
	 * through unchanged.
	 */
	public void SyncFinished(int syncSessionId, int err, String errDescription) 
		throws RemoteException;

	/**
	 * The receiving side extends this class and supplies the three methods, and onTransact routes
	 * each incoming transaction to one of them.
	 */
	public static abstract class Stub extends Binder implements IFileDownloadCallback 
	{
        private static final String DESCRIPTOR = "com.quanetro.stargate.IFileDownloadCallback";

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it inside
            // its own process, which lets asInterface skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Turns a binder into a usable callback. A null binder stays null. A same-process object
         * is returned as is, so its calls are direct Java calls. Any other binder is wrapped in a
         * new Proxy that marshals every call.
         */
        public static IFileDownloadCallback asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IFileDownloadCallback))) {
                return ((IFileDownloadCallback)iin);
            }
            return new IFileDownloadCallback.Stub.Proxy(obj);
        }
        
        public IBinder asBinder()
        {
            return this;
        }
        
        /**
         * Codes are fixed by position, counting up from FIRST_CALL_TRANSACTION. Both processes
         * must be built with the same numbering, because adding or reordering a method shifts the
         * codes and an older peer would then dispatch to the wrong method.
         */
        static final int TRANSACTION_SetAttachmentInfo = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_DataRecieved = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_SyncFinished = (IBinder.FIRST_CALL_TRANSACTION + 2);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
        	throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query without calling enforceInterface,
                // because that query carries no interface token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_SetAttachmentInfo:
                {
                    // Checks that the caller wrote this interface's token first; a mismatched
                    // token throws instead of letting the arguments be read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order exactly: three ids, then
                    // totalSize, then contentType. A swapped read silently hands wrong values to
                    // the receiver.
                    int syncSessionId = data.readInt();
                    int localMessageId = data.readInt();
                    int localAttachmentId = data.readInt();
                    int totalSize = data.readInt();
                    String contentType = data.readString();
                    int _result = this.SetAttachmentInfo(syncSessionId, localMessageId, localAttachmentId, totalSize, contentType);
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_DataRecieved:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int syncSessionId = data.readInt();
                    int localMessageId = data.readInt();
                    int localAttachmentId = data.readInt();
                    int dataPos = data.readInt();
                    int numBytes = data.readInt();
                    int _result = this.DataRecieved(syncSessionId, localMessageId, localAttachmentId, dataPos, numBytes);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_SyncFinished:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int syncSessionId = data.readInt();
                    int err = data.readInt();
                    String errDescription = data.readString();
                    // Nothing is written after the marker, which matches the Proxy: it reads no
                    // value for this call.
                    this.SyncFinished(syncSessionId, err, errDescription);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above go to Binder's own onTransact, which returns false for any
            // code it does not handle.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements com.quanetro.stargate.IFileDownloadCallback
        {
	        /**
	         * The remote binder that every call is sent through; the Proxy keeps no other state.
	         */
	        private IBinder mRemote;
	        
	        Proxy(IBinder remote)
	        {
	            mRemote = remote;
	        }
	        
	        public IBinder asBinder()
	        {
	            return mRemote;
	        }
	
	        /**
	         * Returns the constant locally, with no round trip to the receiver.
	         */
	        public String getInterfaceDescriptor()
	        {
	            return DESCRIPTOR;
	        }
	        
            public int SetAttachmentInfo(int syncSessionId, int localMessageId, int localAttachmentId, int totalSize, String contentType)
                    throws RemoteException
            {
                // Both Parcels come from the system pool and go back to it in the finally block,
                // even when transact or readException throws. Using either Parcel after recycle is
                // invalid.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(syncSessionId);
                    _data.writeInt(localMessageId);
                    _data.writeInt(localAttachmentId);
                    _data.writeInt(totalSize);
                    _data.writeString(contentType);
                    mRemote.transact(Stub.TRANSACTION_SetAttachmentInfo, _data, _reply, 0);
                    // Rethrows any exception the receiver wrote in place of the no-exception
                    // marker, before the result is read.
                    _reply.readException();
                    // The receiver's int answer is read before finally runs, so the Parcels are
                    // recycled only after the value has been taken.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int DataRecieved(int syncSessionId, int localMessageId, int localAttachmentId, int dataPos, int numBytes)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(syncSessionId);
                    _data.writeInt(localMessageId);
                    _data.writeInt(localAttachmentId);
                    _data.writeInt(dataPos);
                    _data.writeInt(numBytes);
                    // Blocks until the receiver's DataRecieved returns, so the calling thread
                    // cannot send its next progress report until this one has been answered.
                    mRemote.transact(Stub.TRANSACTION_DataRecieved, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void SyncFinished(int syncSessionId, int err, String errDescription)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(syncSessionId);
                    _data.writeInt(err);
                    _data.writeString(errDescription);
                    // SyncFinished returns nothing, but flags 0 still makes this a blocking call,
                    // and readException still surfaces a failure on the receiver's side.
                    mRemote.transact(Stub.TRANSACTION_SyncFinished, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
	}	    
}
