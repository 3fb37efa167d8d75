/*
 * A single callback with no arguments; the implementer advances its flow.
 */
package com.elnetec.listener;

/**
 * Host of the rebind steps: moves from the old-phone step to the new-phone step.
 */
public interface RebindTurnNextStepListener {
	void turnNextStep();
}
