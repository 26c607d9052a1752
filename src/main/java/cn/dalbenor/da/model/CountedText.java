package cn.dalbenor.da.model;

/**
 * Pairs a text with a count.
 */
public class CountedText {
    public String text;
    public int count;
}
