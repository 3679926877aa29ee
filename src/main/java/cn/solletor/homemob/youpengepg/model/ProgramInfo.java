/*
 * Carries one program through search, detail, playback and record screens as a Serializable bean;
 * its nested Episode list holds media and file ids for each episode. Several accessor pairs with
 * different names read and write the same field, so a value set under one name is what the other
 * name returns. PlayFlowLoader reads programId and the episode at a requested index, and for
 * variety programs it writes that episode's file id before using it.
 */
package cn.solletor.homemob.youpengepg.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Being Serializable lets a whole instance, episode list included, pass through Java
 * serialization, which also requires Episode to stay Serializable.
 */
public class ProgramInfo implements Serializable {

    private String name;
    /**
     * getMid and setMid read and write this same field.
     */
    private String programId;

    /**
     * subtitle is declared further down with the other fields; setMtype writes it as well.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public String getSubtitle(){
        return subtitle;
    }

    private String shareUrl;

    private String posterUrl;

    private String description;

    private String directors;

    private String actors;

    private int rank;
    private long duration;

    private String tag;

    /**
     * PlayFlowLoader reads this list for both episodic and single programs, so it must hold an
     * entry at the requested index even when isVariety is false.
     */
    private ArrayList<Episode> episodes;

    /**
     * Read through isSelectedFlag; it has no setter, so code assigns it directly.
     */
    public boolean selected;
    /**
     * Set on its own; nothing in this class keeps it equal to the size of episodes.
     */
    public int episodeCount;
    /**
     * Written by setPlayUrl or by direct assignment, and read only by direct access.
     */
    public String playUrl;
    public long updateTime;
    private String subtitle;

    /**
     * type and pageIndex are public, and the pageIndex accessors work on this same field.
     */
    public int type;
    public int pageIndex;

    // Play and favourite records (RecordFragment): values of their own.
    private String title;
    /** Day of the record, in milliseconds (the parsed yyyy-MM-dd date). */
    private long createTime;
    /** RecordAdapter cell kind: 1 first cell of a day, 2 left cell, 3 right cell. */
    private int layoutType;
    /**
     * Belongs to the play or favourite record and is stored apart from Episode.fileId.
     */
    private String fid;
    private int sid;
    private int totalSid;
    private long playTime;

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDirectors() {
        return directors;
    }

    public void setDirectors(String directors) {
        this.directors = directors;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public ArrayList<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(ArrayList<Episode> episodes) {
        // Keeps the caller's list itself, so later changes to that list show through getEpisodes.
        this.episodes = episodes;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isSelectedFlag() {
        return selected;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public int getEpisodeCount() {
        return episodeCount;
    }

    public void setEpisodeCount(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    // The detail screen's names for the fields above.

    public String getMid() {
        return programId;
    }

    /**
     * Overwrites programId, the value getProgramId returns.
     */
    public void setMid(String mid) {
        this.programId = mid;
    }

    public String getFilmName() {
        return name;
    }

    public void setFilmName(String filmName) {
        this.name = filmName;
    }

    public String getImgUrl() {
        return posterUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.posterUrl = imgUrl;
    }

    /**
     * mtype is kept in subtitle, so setSubtitle and setMtype overwrite each other.
     */
    public String getMtype() {
        return subtitle;
    }

    public void setMtype(String mtype) {
        this.subtitle = mtype;
    }

    /**
     * stype is stored in shareUrl, replacing any value set with setShareUrl; getShareUrl then
     * returns it.
     */
    public void setStype(String stype) {
        this.shareUrl = stype;
    }

    public String getDirector() {
        return directors;
    }

    /**
     * A value set through setDirector or setDirectors is returned by both getDirector and
     * getDirectors.
     */
    public void setDirector(String director) {
        this.directors = director;
    }

    public String getActor() {
        return actors;
    }

    public void setActor(String actor) {
        this.actors = actor;
    }

    public String getIntroduction() {
        return description;
    }

    /**
     * Shares description with setDescription, so the last call of either one wins.
     */
    public void setIntroduction(String introduction) {
        this.description = introduction;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setTotalSid(int totalSid) {
        this.totalSid = totalSid;
    }

    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    /**
     * One playable entry of a program. PlayFlowLoader sends its mediaId and fileId, and for
     * variety programs it fills fileId from the film detail first.
     */
    public static class Episode implements Serializable {
        private String mediaId;
        private String fileId;
        private String url;
        /** Air date of a variety episode, shown instead of its number. */
        private String showTime;

        public String getMediaId() {
            return mediaId;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        // mid and fid are the detail screen's names for mediaId and fileId.

        public String getMid() {
            return mediaId;
        }

        public void setMid(String mid) {
            this.mediaId = mid;
        }

        public String getFid() {
            return fileId;
        }

        public void setFid(String fid) {
            this.fileId = fid;
        }

        public String getShowTime() {
            return showTime;
        }

        public void setShowTime(String showTime) {
            this.showTime = showTime;
        }
    }
}
