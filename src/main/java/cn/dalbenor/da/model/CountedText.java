package cn.dalbenor.da.model;

/**
 * A firmware family's publish info: its text, and the latest publish id it names.
 */
public class CountedText {
    public String text;
    public int latestPublishId;
}
