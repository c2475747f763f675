/*
 * Lets a client ask the sync engine, over Android Binder, for single jobs outside the main sync:
 * attachment downloads, remainders, sending, and searches. A client gets an ISyncEngineOutOfBand
 * from Stub.asInterface, which is a Proxy when the engine runs in another process. Each Proxy
 * method writes the interface token and its arguments into a Parcel, sends them under a fixed
 * transaction code with flags 0, and blocks for the reply. In the engine, Stub.onTransact reads
 * the arguments back in the same order, calls the engine's method, and writes the no-exception
 * marker followed by any result. Callbacks cross as binders: IFileDownloadCallback for attachment
 * progress, and ISyncCallback for the other jobs.
 */
package com.quanetro.stargate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface to the sync engine's out of band jobs (attachments, remainders, sending, GAL search) via IPC
 * 
 */
public interface ISyncEngineOutOfBand extends IInterface 
{
	public void Init(int userId) 
		throws RemoteException;
	/**
	 * This UnRegisterCallback is keyed by sessionId and takes an IFileDownloadCallback, unlike the
	 * one in ISyncEngine, which takes a userId and an ISyncCallback.
	 */
	public void UnRegisterCallback(int sessionId, IFileDownloadCallback cb) 
		throws RemoteException;
	/**
	 * Attaches an IFileDownloadCallback to a session id the caller already holds; this layer
	 * creates no sessions and does not check the id.
	 */
	public void RegisterAttachmentDownloadCallback(int sessionId, IFileDownloadCallback cb) 
		throws RemoteException;
	/**
	 * The ISyncCallback counterpart of RegisterAttachmentDownloadCallback, also keyed only by
	 * sessionId.
	 */
	public void RegisterOOBSyncCallback(int sessionId, ISyncCallback cb) 
		throws RemoteException;
	public void CancelSyncSession(int sessionId) 
		throws RemoteException;
	/**
	 * Takes the callback directly and returns the engine's int unchanged.
	 */
	public int DownloadAttachment(int userId, int messageId, int attachmentId, IFileDownloadCallback callBack) 
		throws RemoteException;
	/**
	 * The boolean crosses as 1 or 0, keyed by all three ids.
	 */
	public boolean IsDownloadAttachmentActive(int userId, int messageId, int attachmentId) 
		throws RemoteException;
	public int DownloadRemainder(int userId, int messageId, ISyncCallback callBack) 
		throws RemoteException;
	public int SendMessage(int userId, int messageId, ISyncCallback callBack) 
		throws RemoteException;
	public void MailboxSearch(int userId) 
		throws RemoteException;
	/**
	 * str may be null, because Parcel string reads and writes carry null through. rangeStart and
	 * rangeEnd are passed as given, with no ordering check here.
	 */
	public int GALSearch(int userId, String str, int rangeStart, int rangeEnd, ISyncCallback callBack) 
		throws RemoteException;
	/**
	 * DoOOF, DownloadSharePoint and MailboxSearch send only a userId and return nothing, so any
	 * outcome must reach the client some other way than the reply.
	 */
	public void DoOOF(int userId) 
		throws RemoteException;
	public void DownloadSharePoint(int userId) 
		throws RemoteException;

	/**
	 * The engine extends this class and supplies all thirteen methods; onTransact maps each code
	 * to one of them.
	 */
	public static abstract class Stub extends Binder implements ISyncEngineOutOfBand 
	{
        private static final String DESCRIPTOR = "com.quanetro.stargate.ISyncEngineOutOfBand";

        public Stub()
        {
            // Lets asInterface, called inside the engine's own process, return this object so its
            // calls skip Parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A same-process binder is cast and returned. Any other binder
         * is wrapped in a fresh Proxy.
         */
        public static ISyncEngineOutOfBand asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ISyncEngineOutOfBand))) {
                return ((ISyncEngineOutOfBand)iin);
            }
            return new ISyncEngineOutOfBand.Stub.Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Thirteen codes, +0 to +12, fixed by declaration order. Inserting a method in the middle
         * renumbers every code after it, and a peer built with the old numbering would run the
         * wrong case.
         */
        static final int TRANSACTION_Init = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_UnRegisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_RegisterAttachmentDownloadCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_RegisterOOBSyncCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_CancelSyncSession = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_DownloadAttachment = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_IsDownloadAttachmentActive = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_DownloadRemainder = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_SendMessage = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_MailboxSearch = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_GALSearch = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_DoOOF = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_DownloadSharePoint = (IBinder.FIRST_CALL_TRANSACTION + 12);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
        	throws RemoteException
        {
            switch (code)
            {
                // Answered without a token check, because the framework's descriptor query carries
                // none.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_Init:
                {
                    // Each case below checks the token before reading, so a Parcel written for
                    // another interface throws here instead of being read.
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    this.Init(userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_UnRegisterCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int sessionId = data.readInt();
                    // Read back as an IFileDownloadCallback, the same type the Proxy wrote. A
                    // binder read as the wrong interface type would send transactions whose token
                    // fails enforceInterface on the receiving side.
                    IFileDownloadCallback cb = IFileDownloadCallback.Stub.asInterface(data.readStrongBinder());
                    this.UnRegisterCallback(sessionId, cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_RegisterAttachmentDownloadCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int sessionId = data.readInt();
                    // A new Proxy is built around the client's binder on every call, so this
                    // object is not the one a later UnRegisterCallback receives; only their
                    // asBinder() values match.
                    IFileDownloadCallback cb = IFileDownloadCallback.Stub.asInterface(data.readStrongBinder());
                    this.RegisterAttachmentDownloadCallback(sessionId, cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_RegisterOOBSyncCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int sessionId = data.readInt();
                    // This callback is read as an ISyncCallback, unlike the two cases above, which
                    // must match the type RegisterOOBSyncCallback's Proxy writes.
                    ISyncCallback cb = ISyncCallback.Stub.asInterface(data.readStrongBinder());
                    this.RegisterOOBSyncCallback(sessionId, cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_CancelSyncSession:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int sessionId = data.readInt();
                    // Only the session id is read; cancelling needs no callback.
                    this.CancelSyncSession(sessionId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_DownloadAttachment:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    int messageId = data.readInt();
                    int attachmentId = data.readInt();
                    // The callback binder is read last, after the three ids, which is the order
                    // the Proxy writes them in.
                    IFileDownloadCallback callBack = IFileDownloadCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.DownloadAttachment(userId, messageId, attachmentId, callBack);
                    reply.writeNoException();
                    // The no-exception marker goes first, because the Proxy calls readException
                    // before readInt.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_IsDownloadAttachmentActive:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    int messageId = data.readInt();
                    int attachmentId = data.readInt();
                    boolean _result = this.IsDownloadAttachmentActive(userId, messageId, attachmentId);
                    reply.writeNoException();
                    // Encodes the answer as 1 or 0 for the Proxy's non-zero test.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_DownloadRemainder:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    int messageId = data.readInt();
                    // DownloadRemainder and SendMessage share one argument layout, two ids then an
                    // ISyncCallback, but use different codes; only the code tells them apart.
                    ISyncCallback callBack = ISyncCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.DownloadRemainder(userId, messageId, callBack);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_SendMessage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    int messageId = data.readInt();
                    ISyncCallback callBack = ISyncCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.SendMessage(userId, messageId, callBack);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_MailboxSearch:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    this.MailboxSearch(userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GALSearch:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    // The search string is read before the two ints, following the Proxy's write
                    // order; reading the ints first would misread every field.
                    String str = data.readString();
                    int rangeStart = data.readInt();
                    int rangeEnd = data.readInt();
                    ISyncCallback callBack = ISyncCallback.Stub.asInterface(data.readStrongBinder());
                    // The range values reach the engine exactly as sent.
                    int _result = this.GALSearch(userId, str, rangeStart, rangeEnd, callBack);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_DoOOF:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    this.DoOOF(userId);
                    reply.writeNoException();
                    // No result follows the marker, and the Proxy reads none for DoOOF.
                    return true;
                }
                case TRANSACTION_DownloadSharePoint:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    this.DownloadSharePoint(userId);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above go to Binder's own onTransact, which returns false for any
            // code it does not handle.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.quanetro.stargate.ISyncEngineOutOfBand
        {
	        /**
	         * The engine's binder, the only state a Proxy holds.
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
	
	        public String getInterfaceDescriptor()
	        {
	            // Returned locally, with no transaction.
	            return DESCRIPTOR;
	        }

            public void Init(int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    // Blocks until the engine's Init has returned.
                    mRemote.transact(Stub.TRANSACTION_Init, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void UnRegisterCallback(int sessionId, IFileDownloadCallback cb)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    // A null cb crosses as a null binder, and the engine side turns it back into
                    // null.
                    _data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_UnRegisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void RegisterAttachmentDownloadCallback(int sessionId, IFileDownloadCallback cb)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    _data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
                    // flags 0 means the registration has been handled by the engine by the time
                    // this call returns without throwing.
                    mRemote.transact(Stub.TRANSACTION_RegisterAttachmentDownloadCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void RegisterOOBSyncCallback(int sessionId, ISyncCallback cb)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    _data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
                    // Written as the ISyncCallback's binder, which the Stub reads back with
                    // ISyncCallback.Stub.asInterface.
                    mRemote.transact(Stub.TRANSACTION_RegisterOOBSyncCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void CancelSyncSession(int sessionId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    // Blocks until the engine's CancelSyncSession has returned.
                    mRemote.transact(Stub.TRANSACTION_CancelSyncSession, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int DownloadAttachment(int userId, int messageId, int attachmentId, IFileDownloadCallback callBack)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeInt(messageId);
                    _data.writeInt(attachmentId);
                    // The callback goes last, after messageId and attachmentId, matching the
                    // Stub's read order.
                    _data.writeStrongBinder(((callBack != null) ? callBack.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_DownloadAttachment, _data, _reply, 0);
                    _reply.readException();
                    // Read into a local and returned after finally, so the Parcels are back in the
                    // pool first.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean IsDownloadAttachmentActive(int userId, int messageId, int attachmentId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeInt(messageId);
                    _data.writeInt(attachmentId);
                    mRemote.transact(Stub.TRANSACTION_IsDownloadAttachmentActive, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int reads as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int DownloadRemainder(int userId, int messageId, ISyncCallback callBack)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeInt(messageId);
                    // A null callback becomes a null binder and comes back as null on the engine
                    // side.
                    _data.writeStrongBinder(((callBack != null) ? callBack.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_DownloadRemainder, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int SendMessage(int userId, int messageId, ISyncCallback callBack)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeInt(messageId);
                    _data.writeStrongBinder(((callBack != null) ? callBack.asBinder() : null));
                    // Same layout as DownloadRemainder; only the transaction code differs.
                    mRemote.transact(Stub.TRANSACTION_SendMessage, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void MailboxSearch(int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    // Only the userId crosses; nothing else describes the search.
                    mRemote.transact(Stub.TRANSACTION_MailboxSearch, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int GALSearch(int userId, String str, int rangeStart, int rangeEnd, ISyncCallback callBack)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    // writeString carries a null str as null.
                    _data.writeString(str);
                    _data.writeInt(rangeStart);
                    _data.writeInt(rangeEnd);
                    // The callback goes last, after the string and both range ints, matching the
                    // Stub's read order.
                    _data.writeStrongBinder(((callBack != null) ? callBack.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_GALSearch, _data, _reply, 0);
                    _reply.readException();
                    // The engine's int, returned after the Parcels are recycled.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void DoOOF(int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_DoOOF, _data, _reply, 0);
                    // Rethrows any exception the engine wrote instead of the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void DownloadSharePoint(int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_DownloadSharePoint, _data, _reply, 0);
                    // Surfaces any failure in the engine's DownloadSharePoint, even though no
                    // value comes back.
                    _reply.readException();
                } finally {
                    // Both Parcels are returned to the pool in finally, even when the transaction
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
	}	    
}
