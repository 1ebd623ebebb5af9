/*
 * Collects the title, subtitle, ordinary and destructive buttons and an optional cancel button for
 * an action sheet, then show hands the builder itself to ActionSheetFragment, which reads these
 * values through package-private getters. Every setter has an overload that takes a string
 * resource id and resolves it through the activity's resources.
 */
package com.gartavex.gartavex.actionsheet;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ActionSheetBuilder {
	private AppCompatActivity activity;
	private String title;
	private String subtitle;
	private String cancelTitle;
	private OnClickListener cancelListener;
	private ArrayList<ButtonData> buttonList;
	
	public ActionSheetBuilder(AppCompatActivity activity) {
		this.activity = activity;
		buttonList = new ArrayList<>();
		
		title = null;
		subtitle = null;
		cancelTitle = null;
		cancelListener = null;
	}
	
	/**
	 * The int overloads resolve the resource when called, so the activity's resources must be
	 * available at that point.
	 */
	public void setTitle(int rid) {
		setTitle(activity.getResources().getString(rid));
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setSubtitle(int rid) {
		setSubtitle(activity.getResources().getString(rid));
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void addButton(int rid, OnClickListener listener) {
		addButton(activity.getResources().getString(rid), listener);
	}
	
	/**
	 * Buttons are listed in the order they are added; adding the same title twice yields two
	 * buttons.
	 */
	public void addButton(String title, OnClickListener listener) {
		buttonList.add(new ButtonData(title, false, listener));
	}
	
	public void addDestructiveButton(int rid, OnClickListener listener) {
		addDestructiveButton(activity.getResources().getString(rid), listener);
	}
	
	public void addDestructiveButton(String title, OnClickListener listener) {
		buttonList.add(new ButtonData(title, true, listener));
	}
	
	public void setCancelButton(int rid, OnClickListener listener) {
		setCancelButton(activity.getResources().getString(rid), listener);
	}
	
	/**
	 * Calling again replaces both the title and listener; a null title means no cancel button is
	 * drawn.
	 */
	public void setCancelButton(String title, OnClickListener listener) {
		cancelTitle = title;
		cancelListener = listener;
	}
	
	/**
	 * The fragment reads the builder's state when its dialog is set up, so changes made after show
	 * may or may not appear.
	 */
	public void show() {
		ActionSheetFragment fragment = new ActionSheetFragment(this);
		fragment.show(activity.getSupportFragmentManager(), fragment.getTag());
	}
	
	String getTitle() { return title; }
	
	String getSubtitle() { return subtitle; }
	
	String getCancelTitle() { return cancelTitle; }
	
	OnClickListener getCancelListener() { return cancelListener; }
	
	ArrayList<ButtonData> getButtonList() {
		return buttonList;
	}
	
	public interface OnClickListener { void onClick(); }
	
	/**
	 * Immutable per-button record; destructive picks a different layout in the fragment.
	 */
	static class ButtonData {
		private String title;
		private boolean destructive;
		private OnClickListener listener;
		
		public ButtonData(String title, boolean destructive, OnClickListener listener) {
			this.title = title;
			this.destructive = destructive;
			this.listener = listener;
		}
		
		public String getTitle() { return title; }
		
		public boolean isDestructive() { return destructive; }
		
		public OnClickListener getListener() { return listener; }
	}
}
