package oracle.security.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** Wallets (PKCS#12 files) and certificates made with keytool for the tests. */
final class Wallets
{
  /**
   * Used for every store and every key.
   */
  static final String PASS = "welcome1";

  static void keytool(Path dir, String... args) throws Exception
  {
    // keytool is taken from the running JDK's java.home, so PATH plays no part.
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
    cmd.addAll(List.of(args));
    // Runs in dir so the relative store and file names resolve there. stderr is merged so that a
    // failure shows keytool's whole output.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    // Output is drained before waitFor so a full pipe cannot stall keytool.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  /** name.p12 holding a new RSA key with a self-signed certificate CN=name, exported to name.cer. */
  static Path wallet(Path dir, String name, String... extra) throws Exception
  {
    List<String> args = new ArrayList<>(List.of("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=" + name, "-validity", "365", "-storetype", "PKCS12", "-keystore", name + ".p12",
        "-storepass", PASS, "-keypass", PASS));
    // Extra options follow the defaults, e.g. "-startdate", "-2y".
    args.addAll(List.of(extra));
    keytool(dir, args.toArray(new String[0]));
    keytool(dir, "-exportcert", "-alias", name, "-keystore", name + ".p12", "-storepass", PASS, "-file", name + ".cer");
    return dir.resolve(name + ".p12");
  }

  /** Adds the certificate of the wallet named peer to the trusted certificates of the wallet named name. */
  static void trust(Path dir, String name, String peer) throws Exception
  {
    // The "trusted-" alias keeps several peers imported into one store from clashing with each
    // other or with the key's own alias.
    keytool(dir, "-importcert", "-noprompt", "-alias", "trusted-" + peer, "-file", peer + ".cer",
        "-keystore", name + ".p12", "-storepass", PASS);
  }

  static X509Certificate cert(Path dir, String name) throws Exception
  {
    try (InputStream in = Files.newInputStream(dir.resolve(name + ".cer")))
    {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }
}
