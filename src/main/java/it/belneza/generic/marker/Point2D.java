/*
 * Holds a mutable pair of double coordinates, x and y.
 */
package it.belneza.generic.marker;

public class Point2D {

  public double x;
  public double y;

  public Point2D(double x, double y) {
	   super();
	   this.x = x;
	   this.y = y;
	  }

}
