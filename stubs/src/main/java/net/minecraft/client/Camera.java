// Stand-in for the game class net.minecraft.client.Camera.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Where the view is drawn from, and the frustum used to cull what it sees. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private Frustum cullFrustum;
    private Frustum capturedFrustum;

    /** Places the camera and builds its frustum (70 degree vertical field of view, 16:9). */
    public void setup(Vec3 position, float yRot, float xRot, float farPlane) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(xRot)).rotateY((float) Math.toRadians(yRot + 180.0F));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 16.0F / 9.0F, 0.05F, farPlane);
        cullFrustum = new Frustum(view, projection);
        cullFrustum.prepare(position.x, position.y, position.z);
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public Frustum getCullFrustum() {
        return cullFrustum;
    }

    /** The frustum frozen by the debug key, or null while none is captured. */
    public Frustum getCapturedFrustum() {
        return capturedFrustum;
    }

    public void setCapturedFrustum(Frustum capturedFrustum) {
        this.capturedFrustum = capturedFrustum;
    }
}
