/*
 * Shrinks a buffer of 16-bit samples by averaging a group of neighbouring input samples into each
 * output sample, stepping through the input at a rate scaled from 8000 samples per second.
 */
package net.obletra.app;

public class UtilAudioDownSample
{
public static int downSample(short[] in, int in_length, int in_rate, int factor, short[] out)
	{
	double hrate = in_rate / 8000.0;
	double rate = hrate;
	// The cast binds to rate alone, so 48000 Hz with factor 1 gives neighbours 5 and a step of 6.
	int neighbours = Math.max(1, ((int)rate*factor)-1);
	int out_length = out.length;
	double srcpos = 0.0;
	int used_out = 0;
	while ((srcpos < in_length) && (used_out < out_length))
	  {
			long sum = 0;
			for (int pos = (int)srcpos; pos < in_length && (pos - (int)srcpos < neighbours); pos++) { sum += in[pos]; }

			out[used_out] = (short)(sum / neighbours);

			used_out++;
			srcpos += (double)(hrate * (double)factor);
		}
    return used_out;
	}
}
