/*
 * Holds the last node reported as having text focus in one lazily created shared instance, and
 * sends select-all, cut, copy and paste to it. Text areas and text fields use their own editing
 * methods and list views go through ClipBoardUtil. For any other node, or null, each call does
 * nothing.
 */
package com.qualcomm.suapp.util;

import com.qualcomm.suapp.util.listviewutil.ClipBoardUtil;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class TextFocusEvent {
	
	private static TextFocusEvent instance;
	
	private Node node;
	
	public static TextFocusEvent get() {
		if (instance == null) {
			instance = new TextFocusEvent();
		}
		return instance;
	}
	
	private TextFocusEvent(){}
	
	/**
	 * Replaces the previous node rather than adding to it, so only the latest node receives the
	 * edit actions.
	 */
	public void setTextInFocus(Node node) {
		this.node = node;
	}
	
	public void selectAllText() {
		if (node instanceof TextArea) {
			((TextArea) node).selectAll();
		} else if (node instanceof TextField) {
			((TextField) node).selectAll();
		} else if (node instanceof ListView) {
			ClipBoardUtil.selectAllListView((ListView<?>) node);
		}
	}

	public void cutText() {
		if (node instanceof TextArea) {
			((TextArea) node).cut();
		} else if (node instanceof TextField) {
			((TextField) node).cut();
		} else if (node instanceof ListView) {
			ClipBoardUtil.cutListView((ListView<?>) node);
		}
	}
	
	public void copyText() {
		if (node instanceof TextArea) {
			((TextArea) node).copy();
		} else if (node instanceof TextField) {
			((TextField) node).copy();
		} else if (node instanceof ListView) {
			ClipBoardUtil.copyListView((ListView<?>) node);
		}
	}
	
	public void pasteText() {
		if (node instanceof TextArea) {
			((TextArea) node).paste();
		} else if (node instanceof TextField) {
			((TextField) node).paste();
		} else if (node instanceof ListView) {
			ClipBoardUtil.pasteListView((ListView<?>) node);
		}
	}
	
}
