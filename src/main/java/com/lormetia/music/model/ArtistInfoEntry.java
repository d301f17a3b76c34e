/*
 * Media library record for one artist with album and track counts; toString prints those three
 * fields but not the inherited timestamp.
 */
package com.lormetia.music.model;

public class ArtistInfoEntry extends BaseMediaInfo {
    public String artist;
    public long numberOfAlbums;
    public long numberOfTracks;

    @Override
    public String toString() {
        return "ArtistInfoEntry{" +
                "artist='" + artist + '\'' +
                ", numberOfAlbums=" + numberOfAlbums +
                ", numberOfTracks=" + numberOfTracks +
                '}';
    }
}
