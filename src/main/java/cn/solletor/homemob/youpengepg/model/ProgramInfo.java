package cn.solletor.homemob.youpengepg.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Program record used by the search list and by PlayFlowLoader. No serialVersionUID is declared,
 * so adding or removing fields changes the default one, and instances serialized before such a
 * change will not deserialize.
 */
public class ProgramInfo implements Serializable {

    private String name;
    private String programId;

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public String isSelected(){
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
     * entry at the requested index even when isEpisode is false.
     */
    private ArrayList<Episode> episodes;

    public boolean selected;
    public int episodeCount;
    public String playUrl;
    public long updateTime;
    private String subtitle;

    public int type;
    public int pageIndex;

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

    /**
     * Must stay Serializable because it is stored in ProgramInfo's episodes list. A
     * non-serializable element would make serializing the program fail.
     */
    public static class Episode implements Serializable {
        private String mediaId;
        /**
         * For episodes, PlayFlowLoader fills this with the id cut from a downUrl. For single
         * programs it is sent as it stands.
         */
        private String fileId;
        private String url;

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
    }
}
