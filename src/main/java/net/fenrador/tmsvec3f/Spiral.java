package net.fenrador.tmsvec3f;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * The offsets of an x-by-y grid around (0,0), each once, starting at (0,0) and winding outwards.
 */
public class Spiral {
	private final int width;
	private final int height;
	
	public Spiral(int width, int height){
		this.width = width;
		this.height = height;
	}
	
	public List<Point> spiral(){
		List<Point> points = new ArrayList<Point>();
		// Walks a square of the larger side so that every cell is reached; cells outside the grid
		// are skipped.
		int side = Math.max(width, height);
		int x = 0;
		int y = 0;
		int dx = 0;
		int dy = -1;
		for(int i = 0; i < side * side; i++){
			// A grid of even width holds one more column on the positive side than on the negative.
			if(-width / 2.0 < x && x <= width / 2.0 && -height / 2.0 < y && y <= height / 2.0){
				points.add(new Point(x, y));
			}
			// Turn at the corners of the square walked so far.
			if(x == y || (x < 0 && x == -y) || (x > 0 && x == 1 - y)){
				// Quarter turn: the first one, at (0,0), turns (0,-1) into (1,0).
				int turn = dx;
				dx = -dy;
				dy = turn;
			}
			x += dx;
			y += dy;
		}
		return points;
	}
}
