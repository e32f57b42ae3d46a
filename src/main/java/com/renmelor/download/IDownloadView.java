package com.renmelor.download;

/**
 * One download screen: init() shows it, clean() takes it away, resume() shows it again.
 */
public interface IDownloadView {
	public void init();
	/**
	 * clean() on the old screen comes before init() on the next.
	 */
	public void clean();
	public void resume();
}
