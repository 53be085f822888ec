package com.altero.pugpig.panemanagement;

public abstract class PanePartitioning {
}
