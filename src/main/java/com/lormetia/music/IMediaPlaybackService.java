package com.lormetia.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The playback service's interface, as the screens see it through their binding. The service runs
 * in the app's own process, so the Stub is always handed over as a local binder; there is no proxy
 * for another process.
 */
public interface IMediaPlaybackService extends IInterface {

    /** Replaces the queue with list, plays the item at position and remembers listId. */
    void open(long[] list, int position, long listId) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void next() throws RemoteException;

    void prev() throws RemoteException;

    /** Seeks to an absolute position in ms and returns it. */
    long seek(long pos) throws RemoteException;

    /** Duration of the current track in ms, -1 before one is prepared. */
    long getDuration() throws RemoteException;

    /** Position in the current track in ms. */
    long getPosition() throws RemoteException;

    /** The current audio id, -1 when there is none. */
    long getCurrentAudioId() throws RemoteException;

    /** The id of the list that the queue came from. */
    long getPlayingListId() throws RemoteException;

    String getTrackName() throws RemoteException;

    String getArtistName() throws RemoteException;

    String getAlbumName() throws RemoteException;

    long getAlbumId() throws RemoteException;

    String getTrackPath() throws RemoteException;

    /** True while the player holds a prepared track. */
    boolean isInitialized() throws RemoteException;

    /** Opens and plays the queue item at index. */
    void playAtPosition(int index) throws RemoteException;

    int getQueuePosition() throws RemoteException;

    /** True while the queue holds something to play. */
    boolean hasQueue() throws RemoteException;

    void clearQueue() throws RemoteException;

    long[] getQueue() throws RemoteException;

    /** 0 when audioId is the current track, 1 otherwise. */
    int getTrackPosition(long audioId) throws RemoteException;

    /** action 2: the ids go right after the current item and the first of them plays. */
    void enqueue(long[] list, int action) throws RemoteException;

    /** Appends the ids to the queue. */
    void enqueue(long[] list) throws RemoteException;

    /** Drops every occurrence of these ids from the queue; returns how many went. */
    int removeTracks(long[] list) throws RemoteException;

    abstract class Stub extends Binder implements IMediaPlaybackService {
        private static final String DESCRIPTOR = "com.lormetia.music.IMediaPlaybackService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaPlaybackService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
