package com.torravik.cubiiobleremote;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

/**
 * This class is used to reconstruct the outline paths of the text font.
 */

public class BMP2PathConvertor {

    /*set other parameters*/
    private boolean[][] isPathDot,isFound,isContour;//if the point is a dot of the path
    /**
     * All per-pixel arrays are indexed [row][column], i.e. [y][x], while every Point produced
     * stores x as the column and y as the row. A fillIndex of -1 means the dot has not been filled
     * yet.
     */
    private int[][] fillIndex;//to indicate which filling line belongs . ie. 0 belongs to the 1st filling line.
    private int width,height,maxi, maxj,intputThreshold;
    static private Bitmap inputBMP;
    private int[]grayPixelArray;//one integer value for one pixel

    /*Constructor:make the determination of if a point belongs to a part of the path
    * with the given threhold value for gray scale and true or false depending on the direction of font color*/
    public BMP2PathConvertor(Bitmap rawBMP, int threshold,boolean isBlackText){
        // All pixel classification happens here, so convert() only traces and fills what was
        // decided at construction.
        width = rawBMP.getWidth();
        height = rawBMP.getHeight();

        isFound = new boolean[height][width];//initial state: all false
        isPathDot = new boolean[height][width];
        isContour = new boolean[height][width];
        fillIndex = new int[height][width];
        for(int[] a:fillIndex){ //initialize to -1 for all
            Arrays.fill(a,-1);
        }
        maxi = height-1; maxj = width-1;

        //set rawBMP to input BMP
        inputBMP = Bitmap.createBitmap(rawBMP,0,0,rawBMP.getWidth(),rawBMP.getHeight());

        intputThreshold = threshold;

        //convert Bitmap to single int for RGB and get gray pixel
        grayPixelArray = new int[width*height];
        int[] pixelArray = new int[width*height];
        rawBMP.getPixels(pixelArray,0,width,0,0,width,height);
        float r,g,b;

        //extract gray scale pixel array
        for(int i=0;i<height;i++){
            for(int j=0;j<width;j++){
                r = (float)((pixelArray[i*width+j]&0x00FF0000)>>16);
                g = (float)((pixelArray[i*width+j]&0x0000FF00)>>8);
                b = (float)(pixelArray[i*width+j]&0x000000FF);
                // The weights sum to 1.0, so the gray value stays within 0..255; e.g. r=200,
                // g=100, b=0 gives about 100. Alpha is masked off and has no effect.
                grayPixelArray[i*width+j]=(int)(0.33*r+0.34*g+0.33*b);
            }
        }

        // Path dots must be known before contour dots, because the edge test reads the path flags
        // of neighbours.
        determinePathDots(intputThreshold,isBlackText);//get the path dots info
        determineContourDots();//get the contour dot info
    }

    /*determine if the point belong to the path (white) according to the input bitmap
    * thresh means the threshold of gray scale for black or white*/
    private void determinePathDots(int thresh,boolean isBlackText){
        for(int i=0;i<height;i++){
            for(int j=0;j<width;j++){
                if(isBlackText){
                    // With black text the light pixels become path dots. A gray value equal to the
                    // threshold counts as a path dot in both modes.
                    isPathDot[i][j] = grayPixelArray[i*width+j]>=thresh ? true:false;
                }else{
                    isPathDot[i][j] = grayPixelArray[i*width+j]<=thresh ? true : false;
                }
            }
        }
    }

    /*determine if the point is the contour dot of the path*/
    private void determineContourDots(){
        for(int i=0;i<maxi+1;i++){
            for(int j=0;j<maxj+1;j++){
                if(isPathDot[i][j]){
                    isContour[i][j] = isEdgeFunction(i,j);
                }
            }
        }
    }

    /*check the neighbors of the give point and determine if it's the contour point.*/
    private boolean isEdgeFunction(int i, int j) {
        // A path dot is interior only when all four direct neighbours are path dots, so any path
        // dot on the image border is always a contour dot.
        if((j<maxj&&isPathDot[i][j+1])&&(j>0&&isPathDot[i][j-1])&&
                (i<maxi&&isPathDot[i+1][j])&&(i>0&&isPathDot[i-1][j]))
            return false;
        else
            return true;
    }

    /*the funciton converts the BMP to the LinkedList<LinkedList<Point>>*/
    public LinkedList<LinkedList<Point>> convert(int inkCharging) {
        // Contours are traced first because tracing marks contour dots found; the fill scan then
        // starts only on unfound dots and stops where the next dot is contour.
        LinkedList<LinkedList<Point>>contourPathes = new LinkedList<>();
        /*search path scanning the target image map to find unsearched interesting points with true value*/
        for(int i=0;i<=maxi;i++){
            for(int j=0;j<=maxj;j++){
                if(isFound[i][j] == false&&isContour[i][j]){
                    contourPathes.add(searchAContourPath(i,j));
                }
            }
        }

        //filling the interest area
        LinkedList<LinkedList<Point>>rst = new LinkedList<>();
        // A negative inkCharging skips filling entirely.
        if(inkCharging>=0){
            rst.addAll(searchFillingPathes(inkCharging)) ;
        }

        // Fill lines come first in the result and contour paths last.
        rst.addAll(contourPathes);
        return rst;
    }

    /*implement the pure filling funciton .ie. only fill the inside of the contour line.*/
    private LinkedList<LinkedList<Point>> searchFillingPathes(int inkIx) {
        LinkedList<LinkedList<Point>> lstOfList = new LinkedList<>();
        int filling;

        /*search the area with white value and filling the area line by line and record the order of filling*/
        for(int i=0;i<height;i++){
            for(int j=0;j<width;j++){
                // A fill run starts at an unfound path dot whose left neighbour is a contour dot,
                // just inside the outline.
                if(isPathDot[i][j]&&isFound[i][j]==false&&isContour[i][j-1]){
                    LinkedList<Point> onePathList = new LinkedList<Point>();
                    filling = 0;
                    if(inkIx>0){
                        //continue the filling index of the line above, if any
                        for(int jx=j;jx<width;jx++){
                            if(isPathDot[i][jx]==false)break;
                            if(isFound[i][jx]==false){
                                // Continue the count from the row above so line spacing stays
                                // regular when a new run starts under an already filled area.
                                if(fillIndex[i-1][jx]>=0){
                                    filling = fillIndex[i-1][jx]+1;
                                    break;
                                }else if(isContour[i][jx+1])
                                    break;
                            }
                        }
                    }
                    Point st = new Point(j,i);
                    // Cells walked are marked found and given the fill index even when no end is
                    // found.
                    Point ed = searchFillPathEnd(i,j,filling);//get the end of this line

                    if(ed!=null){
                        onePathList.add(st);//add start
                        onePathList.add(ed);//add end
                    }else {//no end found, keep the single point
                        fillIndex[i][j] = filling;
                        onePathList.add(st);//add start
                        onePathList.add(st);//add end
                        lstOfList.add(onePathList);
                        onePathList = null;
                    }

                    // Each pass moves down one row to the next unfound run under the current one,
                    // until none is left.
                    while (onePathList!=null){
                        //if filling is assigned with 0, it means it should be the first line. when detected is a filling line then increase
                        if(inkIx==0){
                            //put the unit line to output list
                            lstOfList.add(onePathList);
                        }else if(filling>=inkIx){//when it comes to a new filling
                            //save this line and restart the count
                            lstOfList.add(onePathList);
                            // With inkIx above 0, only one run in every inkIx+1 rows is emitted;
                            // e.g. inkIx=2 keeps every third row, and the rows between are marked
                            // found but not output. Setting -1 lets the increment below bring the
                            // count back to 0.
                            filling = -1;
                        }
                        filling++;

                        //find neighbor filling line, record the order of filling
                        Point lastButOneP = onePathList.get(0);//the last but one point
                    /*search neighbors of last End point on the line below*/
                        onePathList = finndDownwardNeighborFillPath(   //x of the point
                                lastButOneP.y,
                                lastButOneP.x,
                                onePathList.get(1).x,      //the other end due to finding direction
                                lstOfList.isEmpty()?onePathList.get(1).x:lstOfList.peekLast().get(1).x     //the x of lastEndPoint point of the lst
                                ,filling
                        );
                    }
                }
            }
        }
        return lstOfList;
    }

    /*find both end points of the neighbouring filling line*/
    private LinkedList<Point> finndDownwardNeighborFillPath(int y,int leftBound,int rightBound, int endX, int filling) {
        // Only the row just below is scanned, from the smaller bound up to but not including the
        // larger one. A dot whose run fails to reach contour on either side is skipped, but the
        // cells walked stay marked.
        LinkedList<Point> rst= new LinkedList<>();

        int yy = y+1;//the row below the last found filling line
        for(int x=Math.min(leftBound,rightBound);x<Math.max(leftBound,rightBound);x++){
            if(isPathDot[yy][x]==true&&isFound[yy][x] == false){
                // Start runs before end and marks the seed cell itself, so the end walk passes
                // over it and continues right.
                Point st = searchFillPathStart(yy,x,filling);
                if(st==null)continue ;

                Point ed = searchFillPathEnd(yy,x,filling);
                if(ed==null)continue ;

                //disperse the start end points again from left to right
                if(Math.abs(st.x-endX) > Math.abs(ed.x - endX)){ //if st is farther >> ed st
                    rst.add(ed);
                    rst.add(st);
                }else {//depend on the previous x value
                    rst.add(st);
                    rst.add(ed);
                }
                return rst;
            }
        }
        // null tells the caller there is no run below and descending stops.
        return null;
    }


    /**
     * Walks right from j through path dots, marking unfound cells with the fill index, and returns
     * the first newly marked cell whose right neighbour is contour. Already found cells are passed
     * over rather than stopping the walk.
     */
    private Point searchFillPathEnd(int i, int j, int filling) {
        for(int jx=j;jx<width;jx++){
            if(isPathDot[i][jx]==false)break;
            if(isFound[i][jx]==false){
                isFound[i][jx] = true;
                fillIndex[i][jx] = filling;
                if(isContour[i][jx+1]){
                    return new Point(jx,i);
                }
            }
        }
        return null;
    }

    /**
     * Mirror of searchFillPathEnd walking left from j itself. Only columns j down to 1 are
     * examined.
     */
    private Point searchFillPathStart(int i, int j, int filling) {
        for(int jx=0;jx<j;jx++){
            if(isPathDot[i][j-jx]==false)break;
            if(isFound[i][j-jx] == false){
                isFound[i][j-jx] = true;
                fillIndex[i][j-jx] = filling;
                if(isContour[i][j-jx-1]){
                    return new Point(j-jx,i);
                }
            }
        }
        return null;
    }

    /*find contour for the given start point*/
    private LinkedList<Point> searchAContourPath(int i, int j){
        // Every step takes an unfound contour neighbour and marks it, so each dot is used at most
        // once and the trace ends.
        boolean isTheFirstOne = true;
        //mark the start point as found
        isFound[i][j] = true;
        //indicate the current dot and the last found dot
        Point currentP=new Point();
        currentP.set(j,i);
        LinkedList<Point> outputPointLine = new LinkedList<>();
        //consecutive 3 points for detecting and simplify the edges
        Point lastFoundDot=new Point();lastFoundDot.set(j,i);
        Point lastLastFoundDot=new Point();lastLastFoundDot.set(j,i);
        //put the new detected point to output list
        outputPointLine.add(currentP);
        // The first pass follows the outline one way. Then, once only, the list is reversed and
        // tracing continues from the start's other side, giving one continuous polyline.
        while(currentP!=null){
            //go on searching
            currentP = searchDownwardContourNeighbors(lastFoundDot);//search once
            do {
                while (currentP!=null){
                    //if gradient of x and y between consecutive points is the same, then replace the last
                    int lastUD = lastFoundDot.x - lastLastFoundDot.x, nowUD = currentP.x - lastFoundDot.x;
                    int lastLR = lastFoundDot.y-lastLastFoundDot.y,   nowLR = currentP.y - lastFoundDot.y;
                    if((nowUD==lastUD&&nowLR==lastLR))
                    {
                        lastLastFoundDot = lastFoundDot;
                    }else if((lastUD==0&&lastLR==0)){
                        lastLastFoundDot = lastFoundDot;
                    } else{
                        outputPointLine.add(lastFoundDot);
                        outputPointLine.add(currentP);
                        lastLastFoundDot = currentP;
                    }
                    //last-1 add now
                    lastFoundDot =  currentP;//lastfp
                    currentP = searchDownwardContourNeighbors(lastFoundDot);//search once
                }
                //search for neighbors
                currentP = searchUpwardContourNeighbors(lastFoundDot);
                while(currentP!=null){
                    //if gradient of x and y between consecutive points is the same, then replace the last

                    int lastUD = lastFoundDot.x - lastLastFoundDot.x, nowUD = currentP.x - lastFoundDot.x;
                    int lastLR = lastFoundDot.y-lastLastFoundDot.y,   nowLR = currentP.y - lastFoundDot.y;
                    if((nowUD==lastUD&&nowLR==lastLR))// one line
                    {
                        lastLastFoundDot = lastFoundDot;
                    }else if((lastUD==0&&lastLR==0)){
                        lastLastFoundDot = lastFoundDot;
                    } else{
                        outputPointLine.add(lastFoundDot);
                        outputPointLine.add(currentP);
                        lastLastFoundDot = currentP;
                    }
                    //last-1 add now
                    lastFoundDot =  currentP;//lastfp
                    currentP = searchUpwardContourNeighbors(lastFoundDot);//search once
                }
                //turn downward again from the last found dot
                currentP = searchDownwardContourNeighbors(lastFoundDot);
            } while (currentP!=null);
            //here currentP is null but we still have lastfp
            outputPointLine.add(lastFoundDot);//in case have only 2-3 points with the first one true,& the last one false

            //backward to find using the same start point and direction reversed list
            if(isTheFirstOne) {
                // The start point is at the list head; look for an unfound neighbour on its other
                // side.
                currentP = searchDownwardContourNeighbors(outputPointLine.peekFirst());//the first check one
                if(currentP==null){
                    currentP = searchUpwardContourNeighbors(outputPointLine.peekFirst());//the first check one
                }
                if(currentP != null) {
                    // Both set to the same point so the next step is treated as a first step, not
                    // a bend.
                    lastFoundDot = new Point(currentP.x, currentP.y);
                    lastLastFoundDot = new Point(currentP.x, currentP.y);
                    isTheFirstOne = false;
                    // Reversing moves the start to the tail, so tracing on from the neighbour
                    // extends the same line.
                    Collections.reverse(outputPointLine);//reverse list entirely
                    outputPointLine.add(currentP);
                }
            }
        }
        return outputPointLine;
    }

    /*find the next unfound contour neighbor toward UP direction (left, left-up, up, right-up, right)*/
    private Point searchUpwardContourNeighbors(Point currentP) {
        // Neighbours are tried in this fixed order. The first unfound contour dot is marked found
        // before being returned as a new Point.
        int i = currentP.y,j = currentP.x;//the begin point

        Point nextP = new Point();

        //search 5 of the 8 neighbors
        if(j-1>=0) {
            if(isContour[i][j-1] && (isFound[i][j-1] == false)){//left
                nextP.set(j-1,i);
                isFound[i][j-1] = true;//set the found status
                return nextP;
            }
        }
        if(j-1>=0 && i-1>=0) {
            if(isContour[i-1][j-1] && (isFound[i-1][j-1] == false)){//left-up
                nextP.set(j-1,i-1);
                isFound[i-1][j-1] = true;//set the found status
                return nextP;
            }
        }
        if(i-1>=0) {
            if(isContour[i-1][j] && (isFound[i-1][j] == false)){//up
                nextP.set(j,i-1);
                isFound[i-1][j] = true;//set the found status
                return nextP;
            }
        }
        if(j+1<=maxj && i-1>=0) {
            if(isContour[i-1][j+1] && (isFound[i-1][j+1] == false)){//right-up
                nextP.set(j+1,i-1);
                isFound[i-1][j+1] = true;//set the found status
                return nextP;
            }
        }
        if(j+1<=maxj) {
            if(isContour[i][j+1] && (isFound[i][j+1] == false)){//right
                nextP.set(j+1,i);
                isFound[i][j+1] = true;//set the found status
                return nextP;
            }
        }
        return null;
    }

    /*find the next unfound contour neighbor toward DOWN direction (right, right-down, down, left-down, left)*/
    private Point searchDownwardContourNeighbors(Point currentP) {
        // Same rule as the upward search, with the downward neighbour order.
        int i = currentP.y, j = currentP.x;//the begin point
        Point nextP = new Point();

        //search 5 of the 8 neighbors
        if(j+1<=maxj) {
            if(isContour[i][j+1] && (isFound[i][j+1] == false)){//right
                nextP.set(j+1,i);
                isFound[i][j+1] = true;//set the found status
                return nextP;
            }
        }
        if(j+1<=maxj && i+1<=maxi) {
            if(isContour[i+1][j+1] && (isFound[i+1][j+1] == false)){//RD
                nextP.set(j+1,i+1);
                isFound[i+1][j+1] = true;//set the found status
                return nextP;
            }
        }
        if(i+1<=maxi) {
            if(isContour[i+1][j] && (isFound[i+1][j] == false)){//d
                nextP.set(j,i+1);
                isFound[i+1][j] = true;//set the found status
                return nextP;
            }
        }
        if(i+1<=maxi && j-1>=0) {
            if(isContour[i+1][j-1] && (isFound[i+1][j-1] == false)){//LD
                nextP.set(j-1,i+1);
                isFound[i+1][j-1] = true;//set the found status
                return nextP;
            }
        }
        if(j-1>=0) {
            if(isContour[i][j-1] && (isFound[i][j-1] == false)){//left
                nextP.set(j-1,i);
                isFound[i][j-1] = true;//set the found status
                return nextP;
            }
        }
        return null;
    }

}
