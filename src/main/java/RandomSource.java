import java.util.Random;

/**
 * Random numbers in a range.
 */
final class RandomSource {
	private Random random = new Random();

	// a value from min up to, not including, max
	int nextInt(int min, int max) {
		return min + random.nextInt(max - min);
	}
}
