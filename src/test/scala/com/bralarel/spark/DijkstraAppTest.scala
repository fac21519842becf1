/*
 * Checks two shortest-path implementations against a tiny network in temporary files; each result
 * is a tuple of destination id, destination name, total distance and vertex path, and graphx is
 * also tried on an unknown stop and on empty paths.
 */
package com.bralarel.spark

import java.nio.file.{Files, Path}

import org.junit.Assert.assertEquals
import org.junit.{Test => JUnitTest}

// JUnit makes a new DijkstraAppTest for each test, so the files are written once here.
object DijkstraAppTest {
  private val dir: Path = Files.createTempDirectory("dijkstra")
  private def write(name: String, text: String): String =
    Files.write(dir.resolve(name), text.getBytes("UTF-8")).toString
  // The direct edge 1->3 (10) is longer than the two hops 1->2->3 (3 + 4).
  private val vertexPath = write("warehouses.txt", "1,A\n2,B\n3,C\n")
  private val edgePath = write("routes.txt", "1,3,10\n1,2,3\n2,3,4\n")
  /**
   * Distance 7.0 is 3 + 4 over 1->2->3, beating the direct 10.
   */
  private val shortest = (3L, "C", 7.0, List(1L, 2L, 3L))
}

class DijkstraAppTest {
  import DijkstraAppTest._

  @JUnitTest
  def graphxTakesTheShorterTwoHopRoute(): Unit =
    assertEquals(shortest, graphx.DijkstraApp.getShortestPath(vertexPath, edgePath, 1L, 3L))

  @JUnitTest
  def graphxGivesEmptyResultForAnUnknownStop(): Unit =
    // Stop 9 is absent from warehouses.txt, so the expected result is all zeros and nulls.
    assertEquals((0L, null, 0.0, null), graphx.DijkstraApp.getShortestPath(vertexPath, edgePath, 1L, 9L))

  @JUnitTest
  def graphxFallsBackToTheDefaultFiles(): Unit =
    // Empty strings for both paths make it read the default files instead.
    assertEquals((124L, "Shanghai", 6000.0, List(141L, 156L, 133L, 124L)),
      graphx.DijkstraApp.getShortestPath("", "", 141L, 124L))

  @JUnitTest
  def graphTakesTheShorterTwoHopRoute(): Unit =
    // Same data, same expected tuple as graphx.
    assertEquals(shortest, graph.DijkstraApp.getShortestPath(vertexPath, edgePath, 1L, 3L))
}
