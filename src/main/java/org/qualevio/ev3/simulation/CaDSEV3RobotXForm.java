package org.qualevio.ev3.simulation;

import javafx.scene.Group;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Group that carries its own translation and rotations; its children are translated first and
 * then turned about z, y and x.
 */
public class CaDSEV3RobotXForm extends Group {
	/**
	 * The translation is first in the transform list, so it is applied after the three rotations.
	 */
	private final Translate t = new Translate();
	private final Rotate rz = new Rotate(0, Rotate.Z_AXIS);
	final Rotate ry = new Rotate(0, Rotate.Y_AXIS);
	final Rotate rx = new Rotate(0, Rotate.X_AXIS);

	public CaDSEV3RobotXForm() {
		// List order is the composition order t, rz, ry, rx; reordering moves the children
		// elsewhere for the same values.
		getTransforms().addAll(t, rz, ry, rx);
	}
	public void setTx(double x) {
		t.setX(x);
	}
	public void setTy(double y) {
		t.setY(y);
	}
	public void setTz(double z) {
		t.setZ(z);
	}
	public void setRotateX(double angle) {
		rx.setAngle(angle);
	}
	public void setRotateY(double angle) {
		ry.setAngle(angle);
	}
	public void setRotateZ(double angle) {
		rz.setAngle(angle);
	}
}
