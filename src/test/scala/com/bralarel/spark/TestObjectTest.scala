/*
 * Checks that Test.getA switches from 0 to 1 between 10 and 11, and that the shipped data includes
 * warehouse (1, Beijing) and route 1->2 weighing 7.0.
 */
package com.bralarel.spark

import org.apache.spark.graphx.Edge
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{Test => JUnitTest}

class TestObjectTest {
  @JUnitTest
  def getAIsOneOnlyAboveTen(): Unit = {
    assertEquals(0, Test.getA(10))
    assertEquals(1, Test.getA(11))
  }

  @JUnitTest
  def readsTheShippedWarehousesAndRoutes(): Unit = {
    assertTrue(Test.getWarehouse().contains((1L, "Beijing")))
    assertTrue(Test.getRoute.contains(Edge(1L, 2L, 7.0)))
  }
}
