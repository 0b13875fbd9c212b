// Part of the stand-in for the app's REST server (tests and the start example): builds the files
// it serves, a small PNG per image id, a one-page PDF and an EPUB made from an entry's own text.
package org.telmerel.eh.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class StubFiles {

  /** A 16x16 RGB PNG whose colours follow from the seed. */
  static byte[] png(int seed) throws IOException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
      for (int y = 0; y < 16; y++) {
        z.write(0);
        for (int x = 0; x < 16; x++) {
          int c = (x + y) % 8 < 4 ? (seed * 0x9E3779B1) & 0xffffff : 0xffffff;
          z.write(c >> 16);
          z.write(c >> 8);
          z.write(c);
        }
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(out);
    d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    chunk(d, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
    chunk(d, "IDAT", raw.toByteArray());
    chunk(d, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
    byte[] t = type.getBytes(StandardCharsets.US_ASCII);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    d.writeInt(data.length);
    d.write(t);
    d.write(data);
    d.writeInt((int) crc.getValue());
  }

  /** A one-page PDF showing the lines (Latin-1 only; other characters print as "?"). */
  static byte[] pdf(List<String> lines) {
    StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 15 TL\n");
    for (String line : lines) {
      for (int i = 0; i < line.length() || i == 0; i += 90) {
        String part = line.substring(i, Math.min(line.length(), i + 90));
        text.append('(').append(part.replaceAll("([()\\\\])", "\\\\$1")).append(") '\n");
      }
    }
    text.append("ET");
    String[] objects = {
        "<</Type/Catalog/Pages 2 0 R>>",
        "<</Type/Pages/Kids[3 0 R]/Count 1>>",
        "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
        "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>",
        "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream"};
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
    for (int i = 0; i < objects.length; i++) {
      xref.append(String.format("%010d 00000 n \n", pdf.length()));
      pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
    }
    int start = pdf.length();
    pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
    return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  /** An EPUB 3 book: mimetype, container, package document and one XHTML page (also the nav). */
  static byte[] epub(String id, String title, String lang, List<String> paragraphs) throws IOException {
    StringBuilder body = new StringBuilder();
    for (String p : paragraphs) {
      body.append("<p>").append(xml(p)).append("</p>\n");
    }
    String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\""
        + " xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>" + xml(title) + "</title></head><body>\n"
        + "<nav epub:type=\"toc\"><ol><li><a href=\"index.xhtml\">" + xml(title) + "</a></li></ol></nav>\n"
        + "<h1>" + xml(title) + "</h1>\n" + body + "</body></html>\n";
    String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\""
        + " version=\"3.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
        + "<dc:identifier id=\"id\">entry-" + id + "</dc:identifier><dc:title>" + xml(title) + "</dc:title>"
        + "<dc:language>" + lang.replace('_', '-') + "</dc:language>"
        + "<meta property=\"dcterms:modified\">2024-01-01T00:00:00Z</meta></metadata>"
        + "<manifest><item id=\"page\" href=\"index.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
        + "</manifest><spine><itemref idref=\"page\"/></spine></package>\n";
    String container = "<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
        + "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>\n";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
      ZipEntry first = new ZipEntry("mimetype");
      first.setMethod(ZipEntry.STORED);
      first.setSize(mime.length);
      CRC32 crc = new CRC32();
      crc.update(mime);
      first.setCrc(crc.getValue());
      zip.putNextEntry(first);
      zip.write(mime);
      String[][] files = {{"META-INF/container.xml", container}, {"content.opf", opf}, {"index.xhtml", page}};
      for (String[] f : files) {
        zip.putNextEntry(new ZipEntry(f[0]));
        zip.write(f[1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return out.toByteArray();
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
