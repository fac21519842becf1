/*
 * Builds a GraphX graph of people and their relationships from space-separated text files on a
 * local SparkContext. It then collects the vertices and edges to the driver and copies them into a
 * GraphStream graph to show on screen. The name of each person is the node label, and the type of
 * relationship is the edge label.
 */
package com.bralarel.spark.graph

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.graphx.{Edge, Graph}
import org.graphstream.graph.implementations.{AbstractEdge, SingleGraph, SingleNode}

object RelationshipApp {

  def main(args: Array[String]): Unit = {
    System.setProperty("hadoop.home.dir", "D:\\softs\\developer\\apache\\yarn-tutorial\\hadoop-2.9.2")
    val conf = new SparkConf().setAppName("GraphX").setMaster("local")
    val sc = new SparkContext(conf)

    val path1 = "src/main/resource/graph/relation/person.txt"
    val path2 = "src/main/resource/graph/relation/social.txt"
    // Each line is "id name", and the name fills both halves of the vertex attribute pair.
    val users = sc.textFile(path1).map(line => {
      val vertexId = line.split(" ")(0).toLong
      val vertexName = line.split(" ")(1)
      (vertexId, (vertexName, vertexName))
    })

    // Lines read "src relation dst", so "1 friend 2" gives Edge(1, 2, "friend").
    val relationships = sc.textFile(path2).map(line => {
      val arr = line.split(" ")
      Edge(arr(0).toLong, arr(2).toLong, arr(1))
    })

    // Vertex ids that appear only in edges get this attribute.
    val defaultUser = ("John Doe", "Missing")
    val srcGraph = Graph(users, relationships, defaultUser)
    val graphViz = new SingleGraph("graphDemo")
    graphViz.addAttribute("ui.stylesheet", "url(viz-style)")
    graphViz.setAttribute("ui.quality")
    graphViz.setAttribute("ui.antialias")

    // Every node is added before any edge, because addEdge looks up both end nodes by these id
    // strings.
    for ((id, name) <- srcGraph.vertices.collect()) {
      val node = graphViz.addNode[SingleNode](id.toString)
      node.addAttribute("ui.label", name._1)
    }

    for (Edge(x, y, relation) <- srcGraph.edges.collect()) {
      // The edge id joins the two vertex ids with "-", so 1 and 23 give "1-23".
      val edge = graphViz.addEdge[AbstractEdge](s"$x-$y", x.toString, y.toString, true)
      edge.addAttribute("ui.label", relation)
    }

    graphViz.display()
    sc.stop()
  }
}
