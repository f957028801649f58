// Stand-in for the Baidu Map SDK's route line base: start and end nodes and the points between them.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class RouteLine {
	private final PlanNode starting;
	private final PlanNode terminal;
	private final List<LatLng> points;

	RouteLine(PlanNode starting, PlanNode terminal, List<LatLng> points) {
		this.starting = starting;
		this.terminal = terminal;
		this.points = points;
	}

	public PlanNode getStarting() {
		return starting;
	}

	public PlanNode getTerminal() {
		return terminal;
	}

	/** The route's points from start to end, both included. */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}
}
