/*
 * An ImageButton whose up, down and background drawables can be swapped at runtime among a list of
 * numbered textures, an optional flipped texture and the texture it was built with.
 * getButton(name, n) loads name0.png through name(n-1).png into the list and starts on the last
 * one. iterateTexture then walks the list backwards, and every swap goes through
 * setTexture(SpriteDrawable), which writes the same drawable to imageUp, imageDown and the
 * background.
 */
package com.zennorel.talkingcat.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;

import java.util.ArrayList;
import java.util.List;

public class GameButton extends ImageButton
{
	List<SpriteDrawable> textures = new ArrayList<SpriteDrawable>();
	SpriteDrawable texture;
	SpriteDrawable flippedTexture = null;
	public int textureIndex = 0;

	public GameButton(Texture texture)
	{
		super(new SpriteDrawable(new Sprite(texture)), new SpriteDrawable(new Sprite(texture)));
		setBackground(new SpriteDrawable(new Sprite(texture)));
		this.texture = new SpriteDrawable(new Sprite(texture));
	}

	public GameButton(Texture texture_up, Texture texture_down, Texture background)
	{
		super(new SpriteDrawable(new Sprite(texture_up)), new SpriteDrawable(new Sprite(texture_down)));
		setBackground(new SpriteDrawable(new Sprite(background)));
		this.texture = new SpriteDrawable(new Sprite(texture_up));
	}
	
	public GameButton(SpriteDrawable texture)
	{
		super(texture, texture);
		setBackground(texture);
		this.texture = texture;
	}
	
	public void setSize(float size)
	{
		setSize(size, size);
	}
	
	public static GameButton getButton(String fileName)
	{
		Texture texture = new Texture(Gdx.files.internal(fileName));
		return new GameButton(new SpriteDrawable(new Sprite(texture)));
	}
	
	public static GameButton getButton(String fileName, int iterations)
	{
		// Starts on the highest-numbered file; for example, with iterations 3 the button first
		// shows name2.png, which matches the textureIndex of 2 set below.
		Texture texture = new Texture(Gdx.files.internal(fileName + Integer.toString(iterations - 1) + ".png"));
		GameButton gb = new GameButton(new SpriteDrawable(new Sprite(texture)));
		for (int i = 0; i < iterations; ++i)
		{
			gb.addTexture(fileName + Integer.toString(i) + ".png");
		}
		gb.textureIndex = iterations - 1;
		return gb;
	}
	
	public void setFlippedTexture(String fileName)
	{
		Texture texture = new Texture(Gdx.files.internal(fileName));
		flippedTexture = new SpriteDrawable(new Sprite(texture));
	}
	
	public void iterateTexture()
	{
		int texturesAmount = textures.size();
		if (texturesAmount > 0)
		{
			// step backwards through the textures, wrapping around
			int newIndex = (textureIndex - 1 + texturesAmount) % texturesAmount;
			// For example, with 3 textures and textureIndex 0 the new index is (0-1+3)%3 = 2, and
			// setTexture(int) then stores it in textureIndex after its bounds check.
			setTexture(newIndex);
		}
	}
	
	public void applyFlippedTexture()
	{
		if (flippedTexture != null)
		{
			setTexture(flippedTexture);
		}
	}
	
	public void applyActualTexture()
	{
		// Restores the drawable kept from construction without changing textureIndex, so a later
		// iterateTexture continues from the previous list position.
		setTexture(texture);
	}
	
	private void addTexture(String fileName)
	{
		Texture texture = new Texture(Gdx.files.internal(fileName));
		textures.add(new SpriteDrawable(new Sprite(texture)));
	}
	
	private void setTexture(int index)
	{
		if (index >= 0 && index < textures.size())
		{
			textureIndex = index;
			setTexture(textures.get(index));
		}
	}
	
	private void setTexture(SpriteDrawable sp)
	{
		this.getStyle().imageUp = sp;
		this.getStyle().imageDown = sp;
		this.setBackground(sp);
	}
}
