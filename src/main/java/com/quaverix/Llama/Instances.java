package com.quaverix.Llama;

public class Instances {
	/** The running LlamaService, or null while it is not running. */
	public static LlamaService Service;
}
