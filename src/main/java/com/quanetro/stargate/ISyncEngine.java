/*
 * Lets a client process drive the sync engine's main sync sessions over Android Binder. The client
 * turns the engine's binder into an ISyncEngine with Stub.asInterface, and gets a Proxy when the
 * engine runs in another process. Each Proxy method writes the interface token and its arguments
 * into a Parcel, sends them under that method's transaction code, and waits. In the engine,
 * Stub.onTransact reads the arguments back in the same order and calls the engine's
 * implementation. StartSync and UnRegisterCallback pass an ISyncCallback binder across, so the
 * engine can reach the client. Neither Stub nor Proxy keeps any session state.
 */
package com.quanetro.stargate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface to the sync engine's main band sync sessions via IPC
 * 
 */
public interface ISyncEngine extends IInterface 
{
	public void Init(int userId) 
		throws RemoteException;
	/**
	 * StartSync both carries a callback and returns an int; that int is passed back unchanged from
	 * the engine's implementation.
	 */
	public int StartSync(int userId, ISyncCallback callBack) 
		throws RemoteException;
	public void UnRegisterCallback(int userId, ISyncCallback cb) 
		throws RemoteException;
	/**
	 * StopSync, FolderSyncStateChanged and FinishSync take a sessionKey rather than a userId, and
	 * this layer does not check whether the key is known.
	 */
	public void StopSync(int sessionKey) 
		throws RemoteException;
	public void FolderSyncStateChanged(int sessionKey) 
		throws RemoteException;
	/**
	 * The boolean crosses as an int: 1 for true, 0 for false.
	 */
	public boolean IsSyncActive(int userId) 
		throws RemoteException;
	public void FinishSync(int sessionKey) 
		throws RemoteException;

	public static abstract class Stub extends Binder implements ISyncEngine 
	{
        private static final String DESCRIPTOR = "com.quanetro.stargate.ISyncEngine";

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so that a client in the engine's own process
            // gets it back from asInterface and calls it directly, without Parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process is cast and returned. Any other
         * binder is wrapped in a fresh Proxy, so two calls on one remote binder yield two distinct
         * Proxy objects.
         */
        public static ISyncEngine asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ISyncEngine))) {
                return ((ISyncEngine)iin);
            }
            return new ISyncEngine.Stub.Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Seven codes, numbered +0 to +6 in declaration order. Engine and client must agree on
         * them, since a code reaching the wrong case would read the wrong argument layout.
         */
        static final int TRANSACTION_Init = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_StartSync = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_UnRegisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_StopSync = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_FolderSyncStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_IsSyncActive = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_FinishSync = (IBinder.FIRST_CALL_TRANSACTION + 6);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
        	throws RemoteException
        {
            switch (code)
            {
                // The framework's descriptor query carries no interface token, so it is answered
                // before any enforceInterface check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_Init:
                {
                    // Rejects a Parcel whose leading token is not this interface's descriptor
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    this.Init(userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_StartSync:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    // Rebuilds the callback from the binder it arrived as. A binder from another
                    // process becomes an ISyncCallback Proxy, so the engine's calls on it travel
                    // back to the client. A null binder gives null.
                    ISyncCallback callBack = ISyncCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.StartSync(userId, callBack);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_UnRegisterCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    // Each call builds a new Proxy around the client's binder, so the callback
                    // received here is not the same Java object StartSync received. To match the
                    // two, compare their asBinder() values.
                    ISyncCallback cb = ISyncCallback.Stub.asInterface(data.readStrongBinder());
                    this.UnRegisterCallback(userId, cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_StopSync:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int sessionKey = data.readInt();
                    this.StopSync(sessionKey);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_FolderSyncStateChanged:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int sessionKey = data.readInt();
                    this.FolderSyncStateChanged(sessionKey);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_IsSyncActive:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    boolean _result = this.IsSyncActive(userId);
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0; the Proxy treats any non-zero int as true.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_FinishSync:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int sessionKey = data.readInt();
                    this.FinishSync(sessionKey);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above go to Binder's own onTransact, which returns false for any
            // code it does not handle.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.quanetro.stargate.ISyncEngine
        {
	        /**
	         * The engine's binder, the only state a Proxy holds; every method below sends through
	         * it.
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
	         * Returns the constant locally, with no transaction.
	         */
	        public String getInterfaceDescriptor()
	        {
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
                    // flags 0 makes the client thread wait until Init has run in the engine and
                    // its reply has come back.
                    mRemote.transact(Stub.TRANSACTION_Init, _data, _reply, 0);
                    // Rethrows any exception the engine wrote in place of the no-exception marker.
                    _reply.readException();
                } finally {
                    // Both Parcels go back to the pool in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int StartSync(int userId, ISyncCallback callBack)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    // A null callback is sent as a null binder, which the engine side turns back
                    // into null.
                    _data.writeStrongBinder(((callBack != null) ? callBack.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_StartSync, _data, _reply, 0);
                    _reply.readException();
                    // The result is read into a local and returned after finally, so the Parcels
                    // are recycled before the method returns.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void UnRegisterCallback(int userId, ISyncCallback cb)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    // The same null rule as in StartSync: a missing callback crosses as a null
                    // binder.
                    _data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_UnRegisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void StopSync(int sessionKey)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionKey);
                    // The client thread waits until the engine's StopSync has returned.
                    mRemote.transact(Stub.TRANSACTION_StopSync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void FolderSyncStateChanged(int sessionKey)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionKey);
                    // Only the key crosses; the Proxy sends nothing that says what changed.
                    mRemote.transact(Stub.TRANSACTION_FolderSyncStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean IsSyncActive(int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    // Blocks for the engine's answer, so calling this on a thread that must not
                    // wait holds that thread for a full round trip.
                    mRemote.transact(Stub.TRANSACTION_IsSyncActive, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int reads as true, which matches the 1 or 0 the Stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void FinishSync(int sessionKey)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionKey);
                    // FinishSync is a separate transaction from StopSync, with its own code, even
                    // though both send only a sessionKey.
                    mRemote.transact(Stub.TRANSACTION_FinishSync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, so even a failed FinishSync call leaves no Parcel out
                    // of the pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
	}	    
}
