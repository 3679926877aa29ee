/*
 * Holds one text entry as a mutable bean of three strings, each null until set;
 * SelectableTextAdapter displays only its name.
 */
package cn.solletor.homemob.youpengepg.model;

public class TextItem {
    private String name;
    private String detail;
    private String extra;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
