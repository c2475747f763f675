/*
 * Defines a cross-process callback through which a sync engine reports five kinds of events: sync
 * finished, server changes received, message send finished, sync state, and an infinite sync loop.
 * It also holds the Binder Stub and Proxy classes that carry these events between processes.
 * Stub.asInterface turns an IBinder into an ISyncCallback: in the same process it returns the
 * local Stub object, otherwise it wraps the binder in a Proxy. Each Proxy method writes the
 * interface token and its arguments into a Parcel and sends it one-way under a fixed transaction
 * code. Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * method a concrete subclass implements.
 */
package com.quanetro.stargate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface provides callback from sync engine via IPC for classes outside the main process
 * 
 */
public interface ISyncCallback extends IInterface 
{
	/**
	 * The arguments travel in this order (session id, error code, description), and the Proxy
	 * write order must match the onTransact read order.
	 */
	public void SyncFinished(int syncSessionId, int err, String errDescription) 
		throws RemoteException;	
	public void ChangesRecievedFromServer(String collectionExchId) 
		throws RemoteException;
	public void MessageSendFinished(int messageLocalId) 
		throws RemoteException; 
	public void ReportSyncState (int state) 
		throws RemoteException;
	public void InfiniteSyncLoop() 
		throws RemoteException;

    
	/**
	 * Subclass this on the receiving side and implement the five callbacks; incoming transactions
	 * reach them through onTransact.
	 */
	public static abstract class Stub extends Binder implements ISyncCallback 
	{
        /**
         * Token written first into every parcel and checked by enforceInterface on arrival, so
         * both sides must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.quanetro.stargate.ISyncCallback";

        /** 
         * Construct the stub at attach it to the interface. 
         */
        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand back this
            // object directly when caller and callee share a process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Cast an IBinder object into an com.quanetro.stargate.ISyncCallback
         * interface, generating a proxy if needed.
         */
        public static ISyncCallback asInterface(IBinder obj)
        {
            // A null binder yields null, not a Proxy around nothing.
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The local object is used only when it really implements ISyncCallback; any other
            // binder is reached through a Proxy.
            if (((iin!=null)&&(iin instanceof ISyncCallback))) {
                return ((ISyncCallback)iin);
            }
            return new ISyncCallback.Stub.Proxy(obj);
        }
        
        public IBinder asBinder()
        {
            return this;
        }
        
        /**
         * Codes count up from FIRST_CALL_TRANSACTION and are shared by Proxy and onTransact;
         * renumbering or reordering them breaks a peer that still uses the old numbers.
         */
        static final int TRANSACTION_SyncFinished = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_ChangesRecievedFromServer = (IBinder.FIRST_CALL_TRANSACTION + 1);        
        static final int TRANSACTION_MessageSendFinished = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_ReportSyncState = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_InfiniteSyncLoop = (IBinder.FIRST_CALL_TRANSACTION + 4);               

        /**
         * Unmarshal an incoming transaction and dispatch it to the matching
         * callback method.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
        	throws RemoteException
        {
            switch (code)
            {
                // Answers a descriptor query by writing DESCRIPTOR into the reply.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_SyncFinished:
                {
                    // enforceInterface throws SecurityException when the parcel's token is not
                    // DESCRIPTOR, so a mismatched parcel never reaches the callback.
                    data.enforceInterface(DESCRIPTOR);
                    int syncSessionId = data.readInt();
                    int err = data.readInt();
                    String errDescription = data.readString();
                    
                    // Nothing is written to reply here or in the other event cases, which fits the
                    // one-way calls the Proxy makes, since those arrive without a reply parcel.
                    this.SyncFinished(syncSessionId, err, errDescription);
                    return true;
                }
                case TRANSACTION_ChangesRecievedFromServer:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String collectionExchId = data.readString();
                    this.ChangesRecievedFromServer(collectionExchId);
                    return true;
                }                
 
                case TRANSACTION_MessageSendFinished:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int messageLocalId = data.readInt();
                    this.MessageSendFinished(messageLocalId);
                    return true;
                }
                
                case TRANSACTION_ReportSyncState:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read as errorValue but passed on as the state argument.
                    int errorValue = data.readInt();
                    this.ReportSyncState(errorValue);
                    return true;
                }                
                
                case TRANSACTION_InfiniteSyncLoop:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.InfiniteSyncLoop();
                    return true;
                }            
            }

            // Codes not handled above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements com.quanetro.stargate.ISyncCallback
        {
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
	            return DESCRIPTOR;
	        }
	        
            public void SyncFinished(int syncSessionId, int err, String errDescription)
                    throws RemoteException
            {
                // The parcel comes from Android's pool, and the finally block returns it even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(syncSessionId);
                    _data.writeInt(err);
                    _data.writeString(errDescription);
                    // FLAG_ONEWAY makes transact return without waiting for the remote method, so
                    // the caller gets no result or exception from that method.
                    mRemote.transact(Stub.TRANSACTION_SyncFinished, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            public void ChangesRecievedFromServer(String collectionExchId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(collectionExchId);
                    mRemote.transact(Stub.TRANSACTION_ChangesRecievedFromServer, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            public void MessageSendFinished(int messageLocalId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(messageLocalId);
                    mRemote.transact(Stub.TRANSACTION_MessageSendFinished, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
         
            
            /**
             * The parameter named err is sent as the sync state value.
             */
            public void ReportSyncState (int err) throws RemoteException
            {
            	 Parcel _data = Parcel.obtain();
                 try 
                 {
                     _data.writeInterfaceToken(DESCRIPTOR);
                     _data.writeInt(err);
                     mRemote.transact(Stub.TRANSACTION_ReportSyncState, _data, null, IBinder.FLAG_ONEWAY);
                 } 
                 finally 
                 {
                     _data.recycle();
                 }
            }
            
            public void InfiniteSyncLoop() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token, so onTransact reads nothing after
                    // enforceInterface.
                    mRemote.transact(Stub.TRANSACTION_InfiniteSyncLoop, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }         
        }
	}	    
}
