/*
 * Converts a set of drawn paths, each a list of pixel points, into a byte buffer that starts with
 * the ASCII text CUBIIOSIGN. The constructor stores the paths and canvas size in static fields, so
 * a second instance replaces the first one's data, and imageToCubiioSign reads those fields.
 * Points are moved so the canvas centre is the origin, y is flipped, and values are scaled by ten.
 * They are then written after their bounding box and per-path counts as big-endian integers via
 * intToByteArrayForCubiioSign.
 */
package com.torravik.cubiiobleremote;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.LinkedList;

public class Paths2CubiioSigned {
    private static LinkedList<LinkedList<Point>> paths = new LinkedList<LinkedList<Point>>();
    private final static String formatDenote = "CUBIIOSIGN";
    /**
     * Static copies of the last result, filled at the end of imageToCubiioSign and shared by every
     * instance.
     */
    private static byte[] finalBytesToExtra;
    private static Byte[] finalSketch;
    private static int width,heigh;
    public Paths2CubiioSigned(LinkedList<LinkedList<Point>> paths,int width,int heigh){
        this.width = width;
        this.heigh = heigh;
        this.paths = paths;
    }

    public byte[] imageToCubiioSign(){
        ArrayList<Byte> resultBmp = new ArrayList<>();
        addArrayToList(formatDenote.getBytes(), resultBmp);

        System.out.println(String.format("============ bitmapFuction, pathes size: %d", paths.size()));
        // Integer division already drops the half, so a width of 201 gives a centre of 100 and
        // Math.round changes nothing.
        int xChange = Math.round(width/2);
        int yChange = Math.round(heigh/2);
        System.out.println(String.format("Heigh:%d , width: %d",heigh,width));
        ArrayList<Point> pointArray = new ArrayList<Point>();
        ArrayList<Integer> sizeArray = new ArrayList<Integer>();
        int xMax = 0,xMin = 0,yMax = 0,yMin = 0,maxMinFirst = 0;
        float xf,yf;
        int x,y;
        for(LinkedList<Point> list : paths){
            sizeArray.add(list.size());
            for (Point p : list) {
                xf = p.x;
                yf = p.y;
                // Example: width 200 and x 150 give (150 - 100) * 10 = 500; height 300 and y 50
                // give -(50 - 150) * 10 = 1000, so up on screen is positive.
                x = Math.round( ( xf - xChange ) * 10 );
                y = Math.round( -( yf - yChange ) * 10);
                pointArray.add (new Point(x, y));
                // The first point seeds the box. With no points at all, the four bounds stay 0 and
                // are written as zeros.
                if(maxMinFirst == 0) {
                    //initial max,min
                    xMax = x;
                    xMin = x;
                    yMax = y;
                    yMin = y;
                    maxMinFirst = 1;
                }else{
                    if // x max & min
                            ( x > xMax ){
                        xMax = x;
                    }else if ( x < xMin ){
                        xMin = x;
                    }
                    if // y max & min
                            ( y > yMax ){
                        yMax = y;
                    }else if ( y < yMin ){
                        yMin = y;
                    }
                }
            }
        }
        // The header order is xMax, xMin, yMax, yMin, two bytes each, so only the low 16 bits of
        // each value are kept.
        addArrayToList(intToByteArrayForCubiioSign(xMax, 2), resultBmp);
        addArrayToList(intToByteArrayForCubiioSign(xMin, 2), resultBmp);
        addArrayToList(intToByteArrayForCubiioSign(yMax, 2), resultBmp);
        addArrayToList(intToByteArrayForCubiioSign(yMin, 2), resultBmp);
        System.out.println(String.format("(xMax: %d , yMax: %d , xMin: %d , yMin: %d)",xMax,yMax,xMin,yMin));

        //number of paths( uint32 = 4 bytes )
        addArrayToList(intToByteArrayForCubiioSign(paths.size(),4),resultBmp);
        //number of points on everypath(uint16)
        for(int pointNumber:sizeArray){
            // One two-byte count per path, in path order, follows the four-byte path total.
            addArrayToList(intToByteArrayForCubiioSign(pointNumber,2),resultBmp);
            System.out.println("points:"+pointNumber);
        }
        //points
        for(Point p : pointArray){
            // Points follow in the same path order as x then y, so a reader splits them using the
            // counts written above.
            addArrayToList(intToByteArrayForCubiioSign(p.x,2),resultBmp);
            addArrayToList(intToByteArrayForCubiioSign(p.y,2),resultBmp);
        }
        finalSketch = new Byte[resultBmp.size()];
        resultBmp.toArray(finalSketch);
        byte[] extraByteNeeded = new byte[finalSketch.length];
        for(int index = 0;index < finalSketch.length;index++){
            extraByteNeeded[index] = finalSketch[index];
        }
        finalBytesToExtra = new byte[extraByteNeeded.length];
        finalBytesToExtra = extraByteNeeded;
        System.out.println(String.format("bitmapFuction, byte size: %d", extraByteNeeded.length));
        return extraByteNeeded;
    }
    private static void addArrayToList(byte[] addBytes,ArrayList<Byte> resultBmp){
        for(byte addByte:addBytes){
            resultBmp.add(addByte);
        }
    }

    // big-endian: most significant byte first
    private static byte[] intToByteArrayForCubiioSign(int jut, int sizeOfByte){
        // Byte index counts from the least significant end and is stored from the back. Example:
        // -5 in two bytes gives 0xFFFB, written as FF FB.
        byte[]result = new byte[sizeOfByte];
        for(int index = 0 ; index < sizeOfByte;index++){
            int shift = (8)*index;
            result[sizeOfByte-1-index] = (byte)((0xff << shift & jut) >> shift);
        }
        return result;
    }
}
