/*
 * A libGDX ModelInstance that caches its bounding box, center, dimensions and bounding radius, and
 * keeps separate position, rotation and scale values that reach the transform matrix only when
 * updateTransform is called. Bounds are computed in both constructors and are recomputed only when
 * updateBounds is called again.
 */
package com.zennorel.talkingcat.core;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

public class GameObject extends ModelInstance
{
	public Vector3 center = new Vector3();
	public Vector3 centerOffset = new Vector3();
	public Vector3 dimensions = new Vector3();
	public BoundingBox bounds = new BoundingBox();
	public Vector3 position = new Vector3();
	public Quaternion rotation = new Quaternion();
	public Vector3 scale = new Vector3(1, 1, 1);
	public float radius;

	public String id;

	public GameObject(Model model)
	{
		super(model);
		updateBounds();
	}

	public GameObject(Model model, String rootNode, boolean mergeTransform)
	{
		super(model, rootNode, mergeTransform);
		id = rootNode;
		updateBounds();
	}

	public void updateTransform()
	{
		transform.set(position, rotation, scale);
	}

	public void updateBounds()
	{
		calculateBoundingBox(bounds);
		bounds.getCenter(center);
		bounds.getDimensions(dimensions);

		// Half the box diagonal; for example, dimensions (2, 2, 1) give a length of 3 and a radius
		// of 1.5.
		radius = dimensions.len() / 2f;
	}

	public BoundingBox getCollisionBBox()
	{
		BoundingBox bbox = new BoundingBox(bounds);
		bbox.min.add(center);
		bbox.max.add(center);
		return bbox;
	}
}
