/*
 * Reads the client's MliveCallFortune when run, not when built, and calls its onDestroy.
 */
package net.mellato.app;

class FortuneDestroyTask implements Runnable {
	
	final SmackClient client;

	FortuneDestroyTask(SmackClient aclient) {
		client = aclient;
	}

	public void run() {
		client.MliveCallFortune.onDestroy();
	}
}
