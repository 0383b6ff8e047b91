/*
 * A plain holder for one row of the Sample table, with public fields set directly. The static
 * constants give the table and column names that SampleRepo uses to build its queries.
 */
package com.torravik.cubiiobleremote;

public class Sample {
    public int sample_ID;
    public String sampleImage;
    public String sampleName;
    public String sampleSpeed;
    public String samplePower;

    // Empty constructor
    public Sample(){

    }

    /**
     * These names must match the table that DBHelper creates, since every query in SampleRepo is
     * built from them.
     */
    public static  final String TABLE="Sample";
    // Table column names
    public static final String KEY_ID = "id";
    public static final String KEY_name = "name";
    public static final String KEY_speed = "speed";
    public static final String KEY_power = "power";
    public static final String KEY_image = "image";

}
