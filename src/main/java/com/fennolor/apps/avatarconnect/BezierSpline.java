package com.fennolor.apps.avatarconnect;

import android.graphics.PointF;

public class BezierSpline
{
	/**
	 * Fills firstControlPoints[i] and secondControlPoints[i] for each segment i from knots[i] to
	 * knots[i+1]. Both arrays need at least knots.length - 1 existing PointF entries, because
	 * their fields are overwritten in place.
	 */
	public static void computeControlPoints(PointF[] knots, PointF[] firstControlPoints, PointF[] secondControlPoints)
	{
		if (knots == null)
		{
			throw new RuntimeException("knots");
		}

		// n is the number of segments, one fewer than the knots.
		int n = knots.length - 1;

		if (n < 1)
		{
			throw new RuntimeException(
				"At least two knot points required for knots");
		}

		// A single segment becomes a straight line with control points at its thirds. For knots
		// (0,0) and (3,3) this gives (1,1) and (2,2).
		if (n == 1)
		{
			// Special case:
			// Calculate the control points for n == 1

			// 3P1 = 2P0 + P3
			firstControlPoints[0].x = (2 * knots[0].x + knots[1].x) / 3;
			firstControlPoints[0].y = (2 * knots[0].y + knots[1].y) / 3;

			// P2 = 2P1 - P0
			secondControlPoints[0].x = 2 * firstControlPoints[0].x - knots[0].x;
			secondControlPoints[0].y = 2 * firstControlPoints[0].y - knots[0].y;
		}
		else
		{
			// Calculate first Bezier control points
			// Right hand side vector
			float[] rhsX = new float[n];
			float[] rhsY = new float[n];

			// Set right hand side X values
			for (int i = 1; i < n - 1; ++i)
			{
				rhsX[i] = 4 * knots[i].x + 2 * knots[i + 1].x;
			}

			// The first and last rows use different weights from the interior rows. With n == 2
			// the loop above does not run, so only these two rows are set.
			rhsX[0] = knots[0].x + 2 * knots[1].x;
			rhsX[n - 1] = (8 * knots[n - 1].x + knots[n].x) / 2.0f;
			// Get first control points X-values
			float[] x = solveTridiagonal(rhsX);

			// Set right hand side Y values
			for (int i = 1; i < n - 1; ++i)
			{
				rhsY[i] = 4 * knots[i].y + 2 * knots[i + 1].y;
			}

			rhsY[0] = knots[0].y + 2 * knots[1].y;
			rhsY[n - 1] = (8 * knots[n - 1].y + knots[n].y) / 2.0f;
			// Get first control points Y-values
			float[] y = solveTridiagonal(rhsY);

			// Fill output arrays.
			for (int i = 0; i < n; ++i)
			{
				// First control point
				firstControlPoints[i].x = x[i];
				firstControlPoints[i].y = y[i];

				// Second control point
				if (i < n - 1)
				{
					secondControlPoints[i].x = 2 * knots[i + 1].x - x[i + 1];
					secondControlPoints[i].y = 2 * knots[i + 1].y - y[i + 1];
				}
				else
				{
					// The last segment's second control point is the midpoint of the end knot and
					// that segment's first control point.
					secondControlPoints[i].x = (knots[n].x + x[n - 1]) / 2.0f;
					secondControlPoints[i].y = (knots[n].y + y[n - 1]) / 2.0f;
				}
			}
		}
	}

	/**
	 * Solves a tridiagonal system for one of coordinates (x or y) of first Bezier control points.
	*/
	private static float[] solveTridiagonal(float[] rhs)
	{
		// The matrix is fixed and only rhs changes, so x and y share this solver. The diagonal is
		// 2 on the first row, 3.5 on the last and 4 elsewhere, with 1 on both off-diagonals.
		int n = rhs.length;
		float[] x = new float[n]; // Solution vector.
		float[] tmp = new float[n]; // Temp workspace.
		float b = 2.0f;
		x[0] = rhs[0] / 2.0f;

		for (int i = 1; i < n; i++) // Decomposision and forward substitution.
		{
			tmp[i] = 1.0f / b;
			b = (i < n - 1 ? 4.0f : 3.5f) - tmp[i];
			x[i] = (rhs[i] - x[i - 1]) / b;
		}

		for (int i = 1; i < n; i++)
		{
			x[n - i - 1] -= tmp[n - i] * x[n - i]; // Backsubstitution.
		}
		return x;
	}
}
