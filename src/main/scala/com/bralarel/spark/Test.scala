/*
 * Turns a number into 1 when it is above 10 and 0 otherwise, and loads comma-separated files into
 * arrays of (id, name) pairs and of GraphX edges with Double weights. main only prints getA(3) and
 * a list with 4 appended.
 */
package com.bralarel.spark

import org.apache.spark.graphx.Edge

object Test {
  def getA(i: Int): Int = {
    if(i>10) 1 else 0
  }

  def main(args: Array[String]): Unit = {
    println(getA(3))

    val list = List(1, 2, 3)
    val list1 = list ::: List(4)
    println(list1)
  }

  def getWarehouse(): Array[(Long, String)] = {
    var arr = Array[(Long, String)]()
    val source = scala.io.Source.fromFile("src/main/resource/graph/shortpath/warehouses.txt", "UTF-8")
    val lines = try source.getLines().toArray finally source.close()
    for (line <- lines) {
      // Limit 2 keeps any later commas in the name, so "7,North, East" gives (7, "North, East").
      val fields = line.split(",",2)
      arr = arr :+ (fields(0).toLong, fields(1))
    }
    arr
  }

  def getRoute: Array[Edge[Double]] = {
    var arr = Array[Edge[Double]]()
    val source = scala.io.Source.fromFile("src/main/resource/graph/shortpath/routes.txt", "UTF-8")
    val lines = try source.getLines().toArray finally source.close()
    for (line <- lines) {
      // With limit 3, "1,2,3.5" gives Edge(1, 2, 3.5).
      val fields = line.split(",",3)
      arr = arr :+ Edge(fields(0).toLong, fields(1).toLong, fields(2).toDouble)
    }
    arr
  }
}
