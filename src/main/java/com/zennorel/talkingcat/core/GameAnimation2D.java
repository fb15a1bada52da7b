/*
 * Loads a numbered sequence of PNG frames, data/<name>_<i>.png for i from 0 to framesCount-1, into
 * a libGDX Animation with the given per-frame duration, and records the largest frame width and
 * height. Callers advance the shared stateTime through getCurrentFrame on each render, query
 * isFinished with the upcoming delta, and call restart to rewind. dispose releases the batch and
 * every frame texture.
 */
package com.zennorel.talkingcat.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class GameAnimation2D
{
	TextureRegion[] frames;
	Animation<TextureRegion> animation;
	SpriteBatch spriteBatch;
	float stateTime;
	public float width = 0;
	public float height = 0;

	public float x = 0;
	public float y = 0;

	public GameAnimation2D(String animationName, int framesCount, float speed)
	{
		frames = new TextureRegion[framesCount];

		for (int i = 0; i < framesCount; ++i)
		{
			Texture texture = new Texture(Gdx.files.internal("data/" + animationName + "_" + i + ".png"));
			frames[i] = new TextureRegion(texture);
			int tempWidth = frames[i].getRegionWidth();
			int tempHeight = frames[i].getRegionHeight();
			if (tempWidth > width)
				width = tempWidth;
			if (tempHeight > height)
				height = tempHeight;
		}

		animation = new Animation<TextureRegion>(speed, frames);
		spriteBatch = new SpriteBatch();
		stateTime = 0f;
	}

	TextureRegion currentFrame;

	public TextureRegion getCurrentFrame(float deltaTime)
	{
		return getCurrentFrame(deltaTime, true);
	}

	public TextureRegion getCurrentFrame(float deltaTime, boolean looping)
	{
		stateTime += deltaTime;
		currentFrame = animation.getKeyFrame(stateTime, looping);

		return currentFrame;
	}

	/**
	 * Looks ahead without advancing stateTime, so it reports whether the next getCurrentFrame call
	 * with the same delta would land past the last frame.
	 */
	public boolean isFinished(float deltaTime)
	{
		return animation.isAnimationFinished(stateTime + deltaTime);
	}

	public void restart()
	{
		stateTime = 0f;
	}

	public void dispose()
	{
		spriteBatch.dispose();
		for (TextureRegion frame : frames)
			frame.getTexture().dispose();
	}
}
