/**
 * Expects the same row 3 text as when the file image boots.
 */
public class ResourceTest {
	@org.junit.Test
	public void aNameStartingWithSlashBootsTheImagePackedInTheJar() throws Exception {
		Phone.boot("/floppy.img");
		Phone.waitFor(3, "T1H1S5 T0H1S1 T0H0S2 T2H0S18 T0H0S2");
	}
}
